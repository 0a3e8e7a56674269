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

-- ==== authentication (issue 6) ====
-- external field values of users (AuthEngine.logout stores the logout time in a DATE field)
CREATE TABLE IF NOT EXISTS USER_EXTFIELD (
    USERID    VARCHAR(64) NOT NULL,
    FIELDNAME VARCHAR(64) NOT NULL,
    FIELDTYPE VARCHAR(8) NOT NULL,
    "VALUE"   VARCHAR(1000)
);

-- SSO accounts of a user per application (AuthEngine.getSSOInfo)
CREATE TABLE IF NOT EXISTS USER_ACCOUNT (
    USERID          VARCHAR(64) NOT NULL,
    SERVICENAME     VARCHAR(64) NOT NULL,
    ACCOUNTNAME     VARCHAR(100) NOT NULL,
    ACCOUNTPASSWORD VARCHAR(200) DEFAULT '' NOT NULL,
    PRIMARY KEY (USERID, SERVICENAME)
);

-- client-side SSO login scripts (AuthEngine.getScripts), one per client application id (csid = USER_ACCOUNT.SERVICENAME)
CREATE TABLE CS_SCRIPT (
    CSID   VARCHAR(64) PRIMARY KEY,
    SCRIPT VARCHAR(4000) NOT NULL
);

-- ==== NLS web app (issue 8) ====
-- agents (login servers, SmartEnforcers) allowed to work with this Nexess: cookie domain and address (AuthEngine.agentValidate)
CREATE TABLE AGENT (
    DOMAINNAME VARCHAR(200) NOT NULL,
    AGENTIP    VARCHAR(64) NOT NULL,
    PRIMARY KEY (DOMAINNAME, AGENTIP)
);

-- SAML agents: EntityID and Assertion Consumer Service URL (AuthEngine.getSAMLAcsURLForEnitityID)
CREATE TABLE SAML_AGENT (
    ENTITYID VARCHAR(200) PRIMARY KEY,
    ACSURL   VARCHAR(1000) NOT NULL
);
