-- Schema crl2db (H2 en mode Oracle, au travers du driver stubs/.../oracle/jdbc/driver/OracleDriver)

-- politiques de certification (gabarit PRIS)
create table pc (
  oidpc varchar(64) primary key,
  pcategory varchar(32),
  ptype varchar(32),
  service varchar(64),
  niveau number(2)
);

-- autorites de certification ; status 'T' en fonctionnement, 'E' en erreur
-- validity et valext (delai etendu) en heures
create table ca (
  idca number(10) primary key,
  dn varchar(512),
  status varchar(1),
  data blob,
  certnum varchar(64),
  validity number(10),
  valext number(10),
  oidpc varchar(64) references pc(oidpc)
);

-- crls a interroger ; pollinterval en minutes ; indirect 1 pour une crl indirecte
-- subject 'A' pour une LAR ; logstate et logmessage : etat du traitement pour les operateurs
create table crl (
  idcrl number(10) primary key,
  idcrlissuer number(10) not null references ca(idca),
  url varchar(1024),
  version varchar(2),
  subject varchar(1),
  type varchar(16),
  thisupdate timestamp,
  nextupdate timestamp,
  nextpoll timestamp,
  pollinterval number(10),
  crlnumber number(50),
  indirect number(1) default 0,
  logstate varchar(16),
  logmessage varchar(256)
);

-- certificats revoques de la derniere crl importee
create table revokedcert (
  idcrl number(10) not null references crl(idcrl),
  serialnumber varchar(64) not null,
  revocationdate timestamp
);

-- demandes exceptionnelles : status 'A' en attente, 'T' traitee, 'E' en erreur
create table requestcrl (
  idcrl number(10) not null references crl(idcrl),
  status varchar(1),
  requestdate timestamp,
  processdate timestamp
);

-- parametres de politique d'une AC pour une crl (colonnes 1 a 6 lues par position)
create schema CRLInfo;
create alias CRLInfo.getCAInfos as $$
java.sql.ResultSet getCAInfos(java.sql.Connection con, int idcrl, int idca) throws java.sql.SQLException {
    java.sql.PreparedStatement st = con.prepareStatement(
        "select ca.idca, ca.status, ca.validity, crl.pollinterval, ca.valext, ca.dn, "
        + "ca.oidpc, pc.pcategory, pc.ptype, pc.service, pc.niveau "
        + "from crl join ca on ca.idca = crl.idcrlissuer left join pc on pc.oidpc = ca.oidpc "
        + "where crl.idcrl = ? and ca.idca = ?");
    st.setInt(1, idcrl);
    st.setInt(2, idca);
    return st.executeQuery();
}
$$;
