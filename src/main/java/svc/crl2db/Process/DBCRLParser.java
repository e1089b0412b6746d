/*
 * Static JDBC helpers over the front-office database for the CRL monitor. They read CRL rows,
 * fetch a CA's policy data through a stored function that returns a cursor, test for pending CRL
 * requests, and write a CRL's next poll time, a request's status, or a CA's error status. Every
 * method here except loadCRLsParams gets its own connection and closes it in a finally block,
 * while loadCRLsParams uses and keeps the caller's connection. SQL errors are logged and
 * swallowed, so callers see an empty vector, null, false or no update rather than an exception.
 */
package svc.crl2db.Process;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import svc.common.tools.DBSource;
import svc.crl2db.CRLParams;

public class DBCRLParser
{
    private static final Logger logger = Logger.getLogger(DBCRLParser.class);
    private static final boolean DEBUG = logger.isDebugEnabled();
    
    public DBCRLParser() throws Exception {}

   /**
    * conversion des heures en millisecondes
    */
   public static long getInMilliseconde(int hour)
   {
     long s = 1000;
     long h = 3600;
     // h is a long, so the product is computed in long and cannot overflow int: 2 hours gives 2 *
     // 3600 * 1000 = 7,200,000 ms.
     return (hour * h * s);
   }
   
   /**
    * conversion des minutes en millisecondes
    */
  public static long getInMillisecondeFromMinute(int minute)
  {
    long s = 1000;
    long m = 60;
    // Same long arithmetic as the hour version: 5 minutes gives 5 * 60 * 1000 = 300,000 ms.
    return (minute * m * s);
   
  }
   
 
  /**
   * recuperer les informations de la CA associee a la CRL
   */
  public static CAPolicyInfo getCAPolicyInfo(int idcrl, int idcrlissuer) 
  {

	CallableStatement stmt = null;

	Connection sqlConnection = null;
	ResultSet rs = null;

	CAPolicyInfo capolicyinfo=null;
	
	try
	{
	      sqlConnection = DBSource.getFrontOfficeConnection();
	      
	      String query =
 			"{ call ? := CRLInfo.getCAInfos(?, ?) }";

	      stmt = sqlConnection.prepareCall(query);
	      // -10 : curseur Oracle (OracleTypes.CURSOR)
	      stmt.registerOutParameter(1, -10);
	      stmt.setInt(2, idcrl);
	      stmt.setInt(3, idcrlissuer);
	      
		  // Sets this class's logger to DEBUG on every call, so the debug lines below are written
		  // whatever the configured level; the DEBUG constant captured at class load is not
		  // changed by this.
		  logger.setLevel(Level.DEBUG);
		  logger.debug("{ call ? := CRLInfo.getCAInfos("+idcrl+","+idcrlissuer+") }");
		 
		  stmt.execute();

		  logger.debug("CRLInfo.getCAInfos exec end");
		  
		  // The function's return value, registered as out parameter 1, is read back as a result
		  // set over the cursor.
		  rs = (ResultSet)stmt.getObject(1);

		  // Each row builds a new object that replaces the previous one, so with several rows the
		  // last one wins, and with no rows null is returned.
		  while (rs.next())
		  {
			capolicyinfo = new CAPolicyInfo();
		  	capolicyinfo.setIdca( rs.getInt(1) );
		  	capolicyinfo.setStatus(rs.getString(2));
		  	capolicyinfo.setValidity(rs.getInt(3));
		  	capolicyinfo.setPollinterval(rs.getInt(4));			

		    capolicyinfo.setValext(rs.getInt(5));
		    capolicyinfo.setDn(rs.getString(6)) ;		    
		  	// Columns 1 to 6 are read by position and the rest by alias, so the cursor must keep
		  	// both that column order and these names.
		  	capolicyinfo.setOidPC(rs.getString("OIDPC"));
		  	capolicyinfo.setCategorie(rs.getString("PCATEGORY"));
		  	capolicyinfo.setType(rs.getString("PTYPE"));
		  	capolicyinfo.setService(rs.getString("SERVICE"));
		  	capolicyinfo.setNiveau(rs.getInt("NIVEAU"));
		    		
			logger.debug("capolicyinfo :"+capolicyinfo.trace());		
		    
		  }		 
	}
	catch(SQLException e) 
	{
	  // After an error the method still returns what it had built, which may be null; verify()
	  // skips a CRL when it gets null.
	  logger.error("getCAPolicyInfo",e);
	}
	finally
	{
      DBSource.close(rs);
      DBSource.close(stmt);
      DBSource.close(sqlConnection);
	}

	return capolicyinfo;
  }
  

  /**
 * Verifie s'il existe une demande en attente non encore traitee pour idcrl
 */
  public static boolean isRequestExist(int idcrl) 
  {	  
	PreparedStatement st = null;
	Connection sqlConnection = null;
	ResultSet rs = null;
	int nb = 0;

	try 
	{ 	  
	  sqlConnection = DBSource.getFrontOfficeConnection();
	    
	  /*si une demande n'a pas ete traitee*/	
	  String sql = "select count(*) nb from requestcrl where status='A' and processdate is null and idcrl= ?";
	  	 
	  st = sqlConnection.prepareStatement(sql);
	  st.setInt(1, idcrl);
	  rs = st.executeQuery();
	  if (rs.next())
	  {
		nb = rs.getInt("nb");
	  }
	} 
	catch (SQLException e) 
	{
	  logger.error("sql",e);
	} 
	finally 
	{
      DBSource.close(rs);
      DBSource.close(st);
      DBSource.close(sqlConnection);
	}
	// nb stays 0 when the query fails, so a database error reads as no pending request.
	if(nb>0)
	{
	  return true;
	}
	return false;
  }

  
  public static void main(String []args){
	
	  try {
		CAPolicyInfo cainfo = DBCRLParser.getCAPolicyInfo(1,2);
		
		cainfo.trace();
		
	} catch (Exception e) {
		logger.error("main", e);
	}
  }
  
 
  
  /**
   * Metodo que atualiza o proximo tempo de teste de revogacao 
   */
  	public static void updateTimeParameters (CAPolicyInfo infos, int crl)
  	{
  		
  		// With no CA data no poll time can be derived, so the row is left unchanged.
  		if(infos==null)
  		{
  			return;
  		}
  		long rs=0;
		Date nextpoll=new Date();
		//periode de polling
		if(infos.getPollinterval()!=0)
		{
		// A nonzero poll interval is in minutes: an interval of 30 sets nextpoll to now plus
		// 1,800,000 ms.
		rs=nextpoll.getTime()+ getInMillisecondeFromMinute(infos.getPollinterval());
		}else
		{
		// With no poll interval, the extended delay in hours is used instead: valext 24 gives now
		// plus 86,400,000 ms.
		rs=nextpoll.getTime()+getInMilliseconde(infos.getValext());
		}


		String query = "update crl set nextpoll=? where idcrl=?";

		PreparedStatement pstmt = null;
		Connection con = null;
		try
		{
		  con = DBSource.getFrontOfficeConnection();
		
		  pstmt = con.prepareStatement(query);
		  pstmt.setTimestamp(1,new Timestamp(rs));//nextpoll
		  pstmt.setInt(2,crl);//idcrl
		
		  pstmt.execute();
		}
		catch(SQLException e)
		{
			logger.error("updateTimeParameters", e);
			// The return still runs the finally block, so the statement and connection are closed
			// on failure too.
			return;
		}
		finally
		{
		  DBSource.close(pstmt);
		  DBSource.close(con);
		}		
  	}
  	public static Vector getCRLs() 
  	{
	  		   
		  // Every CRL row is read with no filter; nextupdate may be null, and verify() skips those
		  // rows.
		  String query = "select idcrlissuer,idcrl,url,version,subject,type,thisupdate,nextupdate,nextpoll from crl";
		  ResultSet rs = null;
		  Connection con = null;
		  Statement stmt = null;

		  // Stays empty if the table is empty or the query fails, and holds the rows read so far
		  // if reading fails partway.
		  Vector v= new Vector();
		  
		  try
		  {
		    con = DBSource.getFrontOfficeConnection();
			stmt = con.createStatement();				
			rs = stmt.executeQuery(query);
			
			while (rs.next())
			{
			  CRLParams params = new CRLParams();
			  params.setId_crl_issuer(rs.getInt("idcrlissuer"));
			  params.setId_crl(rs.getInt("idcrl"));
			  params.setUrl(rs.getString("url"));
			  params.setVersion(rs.getString("version"));
			  params.setSubject(rs.getString("subject"));
			  params.setType(rs.getString("type"));
			  params.setThis_update(rs.getTimestamp("thisupdate"));
			  params.setNext_update(rs.getTimestamp("nextupdate"));
			  params.setNext_poll(rs.getTimestamp("nextpoll"));
			
			  v.add(params);
			}			
		  }
		  catch(SQLException e)
		  {
			logger.error("getCRLs", e);
		  }
		  finally
		  {
		    DBSource.close(rs);
		    DBSource.close(stmt);
		    DBSource.close(con);
		  }
		  return v;
  	}

  public Vector loadCRLsParams(Connection con) 
  {
	// The first branch gives one row per pending request, with requestdate as nextpoll and reqtype
	// 'E'. The second gives scheduled CRLs with reqtype 'N'. Its NOT IN keeps a CRL with a pending
	// request out of the second branch, so that CRL appears only as an 'E' row.
	String query =
	  "select crl.idcrl, idcrlissuer, ca.data, ca.certnum ," +
	  "url, version, subject, type, thisupdate,nextupdate, " +
	  "requestcrl.requestdate nextpoll, 'E' reqtype from requestcrl, crl, ca " +
	  "where requestcrl.idcrl = crl.idcrl and processdate is null and requestcrl.status='A' and idcrlissuer=idca " +
	  "union all "+
	  "select idcrl, idcrlissuer,ca.data, ca.certnum, url, version, subject, type,thisupdate,  "+
	  "nextupdate, nextpoll, 'N' reqtype  from crl,ca  "+
	  "where nextpoll is not null " + " and idcrl not in " +"(select idcrl from requestcrl where processdate is null and status='A') " +
	  "and idcrlissuer=idca";
	  PreparedStatement pstmt = null;
	  ResultSet rs = null;
	  Vector vp = new Vector();
	  
	  try
	  {
	    pstmt = con.prepareStatement(query);
		rs = pstmt.executeQuery();

		
		while (rs.next())
		{
		
		
		  CRLParams params = new CRLParams();
		  params.setId_crl_issuer(rs.getInt("idcrlissuer"));
		  
		  params.setCertData(rs.getBytes("data"));
		  params.setCertnum(rs.getString("certnum"));
		   
		  params.setId_crl(rs.getInt("idcrl"));
		  params.setUrl(rs.getString("url"));
		  params.setVersion(rs.getString("version"));
		  params.setSubject(rs.getString("subject"));
		  params.setType(rs.getString("type"));
		  params.setThis_update(rs.getTimestamp("thisupdate"));
		  params.setNext_update(rs.getTimestamp("nextupdate"));
		  params.setNext_poll(rs.getTimestamp("nextpoll"));
		  params.setRequest_type(rs.getString("reqtype"));
		
		  
		  vp.add(params);
		}
		
	  }
	  catch(SQLException e)
	  {
	  	logger.error("loadCRLsParams", e);
	  }
	  finally
	  {
	    // The connection belongs to the caller and is left open.
	    DBSource.close(rs);
	    DBSource.close(pstmt);
	  }
	  return vp;
  }
  
  /**
   * Actualizar estado de la demanda (modificar status y processdate en la tabla RequestCRL despues del proceso de crl)
   */
  public static void updateStateEx(int idcrl, String state)
  {
  	
    // Every still-unprocessed request for this CRL is marked at once with the database clock; rows
    // that already have a processdate keep their status.
    String query =
      "update requestcrl set status=?, processdate = SYSDATE where idcrl=? and processdate is null";

    PreparedStatement pstmt = null;
    Connection con = null;
    try
    {
      con = DBSource.getFrontOfficeConnection();

      pstmt = con.prepareStatement(query);
      pstmt.setString(1,state);
      pstmt.setInt(2,idcrl);

      pstmt.execute();
    }
    catch(SQLException e)
    {
    	logger.error("updateStateEx", e);
        return;
    }
    finally
    {
      DBSource.close(pstmt);
      DBSource.close(con);
    }
  }
  
 
/**
 * Actualizar estado de CA a "Erreur"
 *
 */
public static void switchCAError(int idca)
{
	
  String query =
    "update ca set status=? where idca=?";

  PreparedStatement pstmt = null;
  Connection con = null;
  try
  {
    con = DBSource.getFrontOfficeConnection();

    pstmt = con.prepareStatement(query);
    // Writes status "E"; verify() calls this when a CA in state "T" has gone past its extended
    // delay.
    pstmt.setString(1,"E");
    pstmt.setInt(2,idca);

    pstmt.execute();
  }
  catch(SQLException e)
  {
  	logger.error("switchCAError", e);
      return;
  }
  finally
  {
    DBSource.close(pstmt);
    DBSource.close(con);
  }
}  
}
