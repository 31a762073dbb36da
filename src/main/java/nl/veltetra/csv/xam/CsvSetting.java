/*
 * Holds one CSV setting (id, filename, address and order tag) and loads it from the xamcsvsetting
 * table. The static get method reads the pool name from configuration, borrows a pooled
 * connection, and runs a query that takes the id as a parameter. It copies the matching row into a
 * new instance through the setters and hands the connection back to the pool in its finally block.
 */
package nl.veltetra.csv.xam;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.JdbcUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.jdbc.SqlBuilder;
import nl.knowledgeplaza.util.pool.JdbcConnectionPool;
import nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

/**
 * A mutable bean whose setters store values without any checks; get is the only code shown that
 * fills it from the database.
 */
public class CsvSetting {

    private static final long serialVersionUID = 1L;

    /**
     * The source code revision
     */
    public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

    private static Logger log4j = Log4jUtil.createLogger();
    

    /**
     * The id stays 0 and the strings stay null until a setter runs.
     */
    private int	  iId = 0;
    private String iFilename = null;
    private String iXAMAddress = null;
	/**
	 * Filled from the ORDERTAG column by get.
	 */
	private String iOrder = null;
	
	
	
	public String getOrder() {
		return iOrder;
	}
	public void setOrder(String pOrder) {
		this.iOrder = pOrder;
	}
	public int getId() {
		return iId;
	}
	public void setId(int pId) {
		this.iId = pId;
	}
	public String getFilename() {
		return iFilename;
	}
	public void setFilename(String pFilename) {
		this.iFilename = pFilename;
	}
	public String getXAMAddress() {
		return iXAMAddress;
	}
	public void setXAMAddress(String pXAMAddress) {
		this.iXAMAddress = pXAMAddress;
	}
	/**
	 * Looks up a setting by id using the pool named by defaultJdbcConnectionName. Returns null
	 * when no row matches or the lookup fails.
	 */
	public static CsvSetting get(int pSettingId) {
		// Stays null unless the query returns a row.
		CsvSetting lSetting = null;

        if (log4j.isDebugEnabled()) {
            log4j.debug("Get CsvSetting: " + pSettingId);
        }

        /*
         * Get the default JDBC connection name
         */
        String lConnectionPoolName = ConfigurationProperties.get().get("defaultJdbcConnectionName");
        if (log4j.isDebugEnabled()) {
            log4j.debug("Using connection pool: " + lConnectionPoolName);
        }

        /*
         * Actual SQL command
         */
    	String lSql = "select id, filename,address,ordertag from xamcsvsetting where id=?";

        /*
         * The connection pool
         */
        JdbcConnectionPool lJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(lConnectionPoolName);

        // Declared outside the try so the finally block can release them, even when borrowing or
        // preparing fails partway.
        Connection lConnection = null;
        PreparedStatement lPreparedStatement = null;
        ResultSet lResultSet = null;
        try {
            if (log4j.isDebugEnabled()) {
                log4j.debug("Borrowing connection from pool");
            }
            lConnection = lJdbcConnectionPool.borrowConnection();
            SqlBuilder lSqlBuilder = new SqlBuilder();
            lSqlBuilder.append(lSql);

            lPreparedStatement = lSqlBuilder.prepareStatement(lConnection);
            // Binds the id to the single placeholder in the where clause.
            lPreparedStatement.setInt(1, pSettingId);
            lResultSet = lPreparedStatement.executeQuery();
            // Only the first row is read; any further rows with the same id are ignored.
            if (lResultSet.next()) {
            	lSetting = new CsvSetting();     	
            	lSetting.setId(lResultSet.getInt("ID"));
            	lSetting.setFilename(lResultSet.getString("FILENAME"));
            	lSetting.setXAMAddress(lResultSet.getString("ADDRESS"));
            	lSetting.setOrder(lResultSet.getString("ORDERTAG"));
            }
        } catch (SQLException e) {
            // A SQLException is logged, not rethrown; the caller gets null, never a half-filled setting.
            log4j.error("Error loading CsvSetting " + pSettingId, e);
            // The finally block still runs before this return, so the connection goes back to the
            // pool.
            return null;
        } finally {
            // The statement is closed before the connection is handed back to the pool.
            JdbcUtil.close(lPreparedStatement);
            if (lJdbcConnectionPool != null) {
                lJdbcConnectionPool.returnConnection(lConnection);
            }
        }
		return lSetting;
	}
	
	
}
