-- Nexess repository schema (H2), run by the RM at its first start.
-- Ids are 18-character strings; flags are 'T'/'F'; dates are 'yyyy-MM-dd HH:mm:ss' strings.

-- administrators of the admin tool: public key (Base64) for AdminEngine.requestNonce/auth
CREATE TABLE ADMINISTRATOR (
    ADMINID     VARCHAR(18) PRIMARY KEY,
    NAME        VARCHAR(100),
    PUBLICKEY   VARCHAR(1000) NOT NULL
);

-- attribute types: ISTREE 'T' = tree (root parent 000000000000000000), 'F' = partition (parent 999999999999999999)
CREATE TABLE ATTRIBUTE_TYPE (
    TYPEID      VARCHAR(18) PRIMARY KEY,
    ISTREE      CHAR(1) NOT NULL,
    DESCRIPTION VARCHAR(200) NOT NULL
);

CREATE TABLE ATTRIBUTE_VALUE (
    VALUEID     VARCHAR(18) PRIMARY KEY,
    TYPEID      VARCHAR(18) NOT NULL REFERENCES ATTRIBUTE_TYPE(TYPEID),
    DESCRIPTION VARCHAR(200) NOT NULL,
    PARENTID    VARCHAR(18) NOT NULL
);
