-- Tables of the Kingdee platform's database that the project's raw SQL names (stand-in, H2).
create table t_botp_billtracker (fid bigint primary key, fstableid bigint, fsbillid bigint, fttableid bigint, ftbillid bigint, fcreatetime timestamp);
create table t_pdm_mftbom (fid bigint primary key, fnumber varchar(100));
create table t_pdm_mftbomentry (fentryid bigint primary key, fid bigint, fseq int, freplaceplanid bigint, fentryreplacegroup varchar(100), fentrymatid bigint, fauxpropertyid bigint, fversionid bigint);
create table t_pom_xmanustockentry_b (fid bigint, fstockid bigint);
create table T_bd_Measureunit (fid bigint primary key, fprecision int, fprecisiontype varchar(10));
