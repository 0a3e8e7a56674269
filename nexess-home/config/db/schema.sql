-- Nexess repository schema (H2), run by the RM at its first start.
-- Ids are 18-character strings; flags are 'T'/'F'; dates are 'yyyy-MM-dd HH:mm:ss' strings.

-- password storage (RepositoryManager.protect/reveal over Global/PasswordCrypto of nexess.xml)
CREATE ALIAS NX_PROTECT FOR 'com.lordara.eam.repositorymanager.RepositoryManager.protect';
CREATE ALIAS NX_REVEAL FOR 'com.lordara.eam.repositorymanager.RepositoryManager.reveal';

-- users: ENCPASSWD = NX_PROTECT(password, SALT); dates 'yyyy-MM-dd HH:mm:ss'
CREATE TABLE IDENTITY (
    USERID             VARCHAR(64) PRIMARY KEY,
    ENABLE             CHAR(1) DEFAULT 'T' NOT NULL,
    NAME               VARCHAR(100) NOT NULL,
    EMAIL              VARCHAR(200) DEFAULT '' NOT NULL,
    ENCPASSWD          VARCHAR(200) DEFAULT '' NOT NULL,
    SALT               VARCHAR(64) DEFAULT '' NOT NULL,
    LASTPASSWDCHANGE   VARCHAR(19),
    LASTLOGINTIME      VARCHAR(19),
    LASTLOGINIP        VARCHAR(64),
    LASTLOGINAUTHLEVEL VARCHAR(8),
    REGDATE            VARCHAR(19) DEFAULT FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy-MM-dd HH:mm:ss') NOT NULL,
    VALIDFROM          VARCHAR(19),
    VALIDTO            VARCHAR(19)
);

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

-- ==== user administration (issue 5) ====
-- external (custom) user fields: FIELDTYPE 'String' | 'Date' | 'Integer'; ORD = display order
CREATE TABLE EXTERNAL_FIELD (
    NAME        VARCHAR(64) PRIMARY KEY,
    FIELDTYPE   VARCHAR(8) NOT NULL,
    ISMULTI     BOOLEAN DEFAULT FALSE NOT NULL,
    ISMUST      BOOLEAN DEFAULT FALSE NOT NULL,
    ORD         INTEGER DEFAULT 0 NOT NULL
);

-- external field values of users (text; dates 'yyyy-MM-dd HH:mm:ss'); a multi-valued field has one row per value
CREATE TABLE USER_EXTERNAL_FIELD (
    SEQ         INTEGER AUTO_INCREMENT PRIMARY KEY,
    USERID      VARCHAR(64) NOT NULL REFERENCES IDENTITY(USERID) ON DELETE CASCADE,
    NAME        VARCHAR(64) NOT NULL REFERENCES EXTERNAL_FIELD(NAME) ON DELETE CASCADE,
    FIELDVALUE  VARCHAR(1000) NOT NULL
);

-- attribute values held by users
CREATE TABLE USER_ATTRIBUTE (
    USERID      VARCHAR(64) NOT NULL REFERENCES IDENTITY(USERID) ON DELETE CASCADE,
    VALUEID     VARCHAR(18) NOT NULL REFERENCES ATTRIBUTE_VALUE(VALUEID) ON DELETE CASCADE,
    PRIMARY KEY (USERID, VALUEID)
);

-- ids of attribute values added through the API (ADD_ATTRIBUTE_VALUE_TREE/PARTITION)
CREATE SEQUENCE ATTRIBUTE_VALUE_SEQ START WITH 300000000000000001;

-- applications (services): the columns the client API reads (GET_APPLICATION_INFO [servicename, root resource, base URL])
CREATE TABLE APPLICATION (
    SERVICENAME     VARCHAR(100) PRIMARY KEY,
    ROOTRESOURCEID  VARCHAR(18),
    PRIMARYBASEID   VARCHAR(200)
);

-- per-application accounts of users (the id/password SSO hands to the application)
CREATE TABLE ACCOUNT (
    USERID          VARCHAR(64) NOT NULL REFERENCES IDENTITY(USERID) ON DELETE CASCADE,
    SERVICENAME     VARCHAR(100) NOT NULL REFERENCES APPLICATION(SERVICENAME) ON DELETE CASCADE,
    ACCOUNTNAME     VARCHAR(100) NOT NULL,
    ACCOUNTPASSWORD VARCHAR(200) DEFAULT '' NOT NULL,
    PRIMARY KEY (USERID, SERVICENAME)
);

-- ==== authentication (issue 6) ====
-- client-side SSO login scripts (AuthEngine.getScripts), one per client application id (csid = ACCOUNT.SERVICENAME)
CREATE TABLE CS_SCRIPT (
    CSID   VARCHAR(64) PRIMARY KEY,
    SCRIPT VARCHAR(4000) NOT NULL
);

