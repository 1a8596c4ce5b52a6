-- Failed calls go into vbFailedCDR_<period>, made like this template on first use.
create table vbFailedCDR (
	cdrID bigint primary key,
	orgIPAddress bigint,
	nasIPAddress bigint,
	terIPAddress bigint,
	userName varchar(64),
	callingStationID varchar(64),
	orgClientAccountID bigint,
	terClientAccountID bigint,
	incomingCallingID varchar(32),
	outgoingCallingID varchar(32),
	calledStationID varchar(64),
	accessNumber varchar(64),
	setupTime bigint,
	disconnectTime bigint,
	orgDestCode varchar(32),
	terDestCode varchar(32),
	orgCodec varchar(32),
	terCodec varchar(32),
	disconnectCauseCode int,
	uniqueStr varchar(128) unique,
	acctSessionID varchar(128),
	orgPort int,
	terPort int,
	callType int
);

-- Auth-failed calls go into vbAuthFailedCDR_<period>: the same columns but callType.
create table vbAuthFailedCDR like vbFailedCDR;
alter table vbAuthFailedCDR drop column callType;

-- customerTypeID 1 is a pin customer, port 0 means any port.
create table vbClient (
	accountID bigint primary key,
	customerTypeID int not null default 0,
	userName varchar(64),
	ipAddress varchar(15),
	port int not null default 0,
	ratePlanID bigint not null default 0
);

-- type 0 originating, 1 terminating, 2 both.
create table vbCallingID (
	accountID bigint not null,
	callingID varchar(32) not null,
	type int not null
);

create table vbPin (
	pinNumber varchar(32) primary key,
	accountID bigint not null
);

create table vbRate (
	ratePlanID bigint not null,
	destCode varchar(32) not null
);

-- id 30: free pin-to-pin calls, 1 on and 0 off.
create table vbRadiusConfiguration (
	id bigint primary key,
	value varchar(255)
);

create table vbSequencer (
	tableName varchar(64) primary key,
	nextID bigint not null
);

insert into vbSequencer values ('vbStop_Accounting_Request', 1);
