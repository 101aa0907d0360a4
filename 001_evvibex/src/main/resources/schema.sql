create table if not exists hsm_keys (
    cat varchar(32) not null,
    keyid varchar(64) not null,
    keysubid varchar(8) not null,
    keyvalue varchar(256),
    keytype varchar(16),
    keyprotect varchar(32),
    status varchar(1),
    enabletime timestamp,
    expiretime timestamp,
    comment varchar(256),
    primary key (cat, keyid, keysubid)
);

create table if not exists mchnt_info (
    mchnt_id varchar(32) not null primary key,
    mchnt_st varchar(1)
);

create table if not exists chnl_mchnt_info (
    channel_id varchar(16) not null,
    merchant_id varchar(32) not null,
    state varchar(1),
    primary key (channel_id, merchant_id)
);

create table if not exists sys_param (
    param_key varchar(64) not null primary key,
    param_value varchar(256)
);

create table if not exists term_key_info (
    term_sn varchar(64) not null primary key,
    tmk varchar(64),
    mac_key varchar(64),
    data_key varchar(64)
);

create table if not exists chnl_virtual_term_info (
    channel_id varchar(16) not null,
    chnl_mchnt_id varchar(32) not null,
    chnl_term_id varchar(32),
    mac_key varchar(64),
    data_key varchar(64),
    oper_id varchar(32),
    primary key (channel_id, chnl_mchnt_id)
);
