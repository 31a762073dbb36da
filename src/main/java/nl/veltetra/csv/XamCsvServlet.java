/*
 * Exports records as semicolon-separated CSV and imports uploaded CSV files back, both driven by a
 * CsvSetting picked by id. A GET loads the setting, pages through an InstanceTable and writes a
 * header row and then one row per record, each starting with the record key. A multipart POST
 * first reads the form fields (setting, filling subject, redirect target) and checks the redirect
 * target. It then handles each uploaded file in one of two ways. If the setting's address starts
 * with "TABLE", each line is upserted into a database table over a pooled JDBC connection;
 * otherwise each row is read by column name into an Instance and processed. The request ends with
 * a redirect carrying the last file name.
 */
package nl.veltetra.csv;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.veltetra.csv.xam.CsvSetting;
import nl.veltetra.xam.api.Context;
import nl.veltetra.xam.api.Instance;
import nl.veltetra.xam.api.InstanceTable;
import nl.veltetra.xam.api.Question;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.JdbcUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.jdbc.SqlBuilder;
import nl.knowledgeplaza.util.pool.JdbcConnectionPool;
import nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.CsvMapReader;
import org.supercsv.io.ICsvMapReader;
import org.supercsv.prefs.CsvPreference;

/**
 * Servlet whose GET downloads a setting's data as a file and whose POST imports uploaded files for
 * a setting.
 */
public class XamCsvServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * The characters that make an exported value need quotes.
     */
    private static final Pattern CSV_QUOTE_NEEDED = Pattern.compile("[;\"\r\n]");

    /**
     * Data connection pool properties.
     */
    private String iConnectionPoolName;
    /**
     * Filled by setupConnectionPool each time a table import starts; the finally block of that
     * import checks it for null before handing the connection back.
     */
    private JdbcConnectionPool iJdbcConnectionPool;

    /**
     * Requires the setting_id parameter; a non-numeric value throws NumberFormatException here,
     * before the try block, so it is neither logged nor wrapped.
     */
    protected void doGet(HttpServletRequest pReq, HttpServletResponse pResp)
            throws ServletException, IOException {
        if (pReq.getParameter("setting_id") == null)
            throw new ServletException("setting_id not specified!");
        else {
            CsvSetting lSetting = CsvSetting.get(Integer.parseInt(pReq
                    .getParameter("setting_id")));

            InstanceTable lTable = null;
            // Any exception raised while building the table or writing output is logged and
            // rethrown as ServletException, and the table is closed in every case once it was
            // created.
            try {
                lTable = new InstanceTable(
                        lSetting.getXAMAddress(), lSetting.getOrder());

                pResp.setContentType("text/csv");
                // The file name from the setting is placed in quotes so that names with spaces
                // still reach the browser whole.
                pResp.setHeader("Content-Disposition", "attachment; filename=\""
                        + lSetting.getFilename() + "\"");

                PrintWriter pw = pResp.getWriter();

                StringBuilder headerLine = new StringBuilder();
                // Header row: "id" first, then each header value in the map's iteration order. For
                // headers {1:"Name", 2:"City"} the line is "id;Name;City".
                Iterator<Map.Entry<Integer, String>> entryIter = lTable.getHeaders()
                        .entrySet().iterator();
                // first column is id
                headerLine.append("id");

                while (entryIter.hasNext()) {
                    Map.Entry<Integer, String> ent = entryIter.next();
                    // The builder already holds "id", so this check is true for every header and
                    // each value gets a leading separator.
                    if (headerLine.length() != 0)
                        headerLine.append(";");
                    // Values holding a separator, quote or line break are quoted by csvValue so
                    // the import can read them back.
                    headerLine.append(csvValue(ent.getValue()));
                }
                pw.println(headerLine.toString());
                // continue with contents
                while (lTable.hasNextPage()) {
                    // Each page maps a record key to that record's column-key-to-value map. Pages
                    // are fetched until hasNextPage reports none left.
                    final Map<Integer, Map<Integer, String>> page = lTable
                            .getNextPage();
                    // loop over rows
                    for (Integer r : page.keySet()) {
                        // loop over headers
                        entryIter = page.get(r).entrySet().iterator();

                        StringBuilder res = new StringBuilder();
                        // The record key is the first cell of every line, matching the "id"
                        // header. For key 7 with values "A" and "x;y" the line is 7;A;"x;y".
                        res.append(r);

                        while (entryIter.hasNext()) {
                            Map.Entry<Integer, String> ent = entryIter.next();
                            if (res.length() != 0)
                                res.append(";");
                            res.append(csvValue(ent.getValue()));
                        }
                        pw.println(res.toString());
                    }
                }

            } catch (Exception e) {
                // A failure partway through leaves the rows already printed in the response, since
                // they were written before the exception.
                log4j.error("Error init InstanceTable", e);
                throw new ServletException("Could not load data", e);
            } finally {
                if (lTable != null)
                    lTable.close();
            }
        }
    }

    /**
     * Imports uploaded CSV files for the setting named in the form, then redirects to next_url
     * with a RESULT parameter. Requests that are not multipart are rejected.
     */
    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response) throws ServletException, IOException {

        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        ICsvMapReader mapReader = null;
        // Starts empty. If the form has no next_url, the empty string counts as a local URL and
        // the redirect goes to "?RESULT=...".
        String lNextUrl = "";
        // Overwritten for each uploaded file, so the redirect reports the name of the last file
        // only.
        String lFileName = "";
        if (isMultipart) {

            FileItem item;

            // Create a factory for disk-based file items
            DiskFileItemFactory factory = new DiskFileItemFactory();

            // Get the servlet context to retrieve repository
            ServletContext servletContext = getServletConfig()
                    .getServletContext();
            // The container's temporary directory becomes the place where DiskFileItemFactory
            // keeps uploaded items it writes to disk.
            File repository = (File) servletContext
                    .getAttribute("javax.servlet.context.tempdir");

            // Set the factory's repository to the one found in the context
            factory.setRepository(repository);

            // Create a new file upload handler
            ServletFileUpload upload = new ServletFileUpload(factory);

            try {
                // Items are read once and walked twice: first form fields, then files. This way
                // the setting and filling subject are known before any file is imported, whatever
                // the field order in the form.
                List<FileItem> items = upload.parseRequest(request);
                Iterator<FileItem> iter;

                // Both stay 0 when the form omits the field. If a field appears twice, the later
                // value wins.
                int lSettingId = 0;
                int lFillingSubject = 0;

                iter = items.iterator();
                while (iter.hasNext()) {
                    item = iter.next();
                    if (item.isFormField()) {
                        String name = item.getFieldName();
                        String value = item.getString();
                        // Form fields with other names are ignored, and a non-numeric setting_id
                        // or filling_subject makes parseInt throw, which ends up as a
                        // ServletException.
                        if (name.equals("setting_id"))
                            lSettingId = Integer.parseInt(value);
                        else if (name.equals("filling_subject"))
                            lFillingSubject = Integer.parseInt(value);
                        else if (name.equals("next_url"))
                            lNextUrl = value;
                    }
                }
                // Checked before any file is read, so a foreign redirect target rejects the
                // request before any data is written.
                if (!isLocalUrl(lNextUrl, request))
                    throw new ServletException("next_url must point to this server");
                CsvSetting lSetting = CsvSetting.get(lSettingId);
                iter = items.iterator();
                while (iter.hasNext()) {
                    item = iter.next();
                    if (!item.isFormField()) {

                        lFileName = item.getName();

                        // Item is a file
                        if (log4j.isDebugEnabled())
                            log4j.debug("getXAMAddress= "
                                    + lSetting.getXAMAddress());
                        //if table construct
                        if (lSetting.getXAMAddress().startsWith("TABLE")) {
                            if (log4j.isDebugEnabled())
                                log4j.debug("start t= " + lSetting.getXAMAddress());
                            // Uses a semicolon delimiter and the platform default charset. No
                            // header line is skipped, so the first line of the file is imported as
                            // a data row.
                            CsvListReader reader = new CsvListReader(new InputStreamReader(item.getInputStream()), CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE);
                            Connection lConnection = null;
                            try {
                                // TABLE|<table>|<pk>=<col>|<field>=<col>|...
                                String lHeader[] = lSetting.getXAMAddress().split("\\|");
                                // The address has the form TABLE|table|pk=col|field=col|..., where
                                // each col is a zero-based index into a CSV line.
                                String lTableName = lHeader[1];
                                String lPk = lHeader[2].split("=")[0];
                                String lUpdateQuery;
                                String lInsertQuery;
                                if (log4j.isDebugEnabled())
                                    log4j.debug("lHeader= " + lHeader.length);
                                if (log4j.isDebugEnabled())
                                    log4j.debug("lTableName= " + lTableName);
                                if (log4j.isDebugEnabled())
                                    log4j.debug("lPk= " + lPk);
                                // For the address TABLE|person|pid=0|name=1|city=2, the loop below
                                // builds "update person set name=?,city=? where pid=?" and "insert
                                // into person ( pid,name,city) values (?,?,?)".
                                lUpdateQuery = "update " + lTableName + " set ";
                                lInsertQuery = "insert into " + lTableName + " ( " + lPk + ",";
                                String lInsertQueryV = ") values (?,";

                                // Field entries start at index 3. A comma follows every field
                                // except the last, keeping the three query parts in step.
                                for (int i = 3; i < lHeader.length; i++) {
                                    lUpdateQuery += lHeader[i].split("=")[0] + "=?";
                                    lInsertQuery += lHeader[i].split("=")[0];
                                    lInsertQueryV += "?";

                                    if (i < lHeader.length - 1) {
                                        lUpdateQuery += ",";
                                        lInsertQuery += ",";
                                        lInsertQueryV += ",";
                                    }
                                }
                                lUpdateQuery += " where " + lPk + "=?";
                                lInsertQuery += lInsertQueryV + ")";
                                if (log4j.isDebugEnabled())
                                    log4j.debug("lUpdateQuery= " + lUpdateQuery);
                                if (log4j.isDebugEnabled())
                                    log4j.debug("lInsertQuery= " + lInsertQuery);
                                List<String> row;
                                PreparedStatement lPrepStmt = null;
                                // The pool is looked up from configuration before the connection
                                // is borrowed. One connection serves every line of this file.
                                setupConnectionPool();
                                SqlBuilder lSqlBuilder;
                                if (log4j.isDebugEnabled())
                                    log4j.debug("Borrowing connection from pool");
                                lConnection = iJdbcConnectionPool.borrowConnection();
                                int lCnt = 0;
                                while ((row = reader.read()) != null) {

                                    lCnt++;
                                    lSqlBuilder = new SqlBuilder();
                                    lSqlBuilder.append(lUpdateQuery);
                                    if (log4j.isDebugEnabled())
                                        log4j.debug("read row= " + lCnt);
                                    try {
                                        if (log4j.isDebugEnabled())
                                            log4j.debug("Row content: " + row.toString());
                                        // Prepare the update query
                                        lPrepStmt = lSqlBuilder
                                                .prepareStatement(lConnection);
                                        // Field entry i binds to parameter i-2, so with the
                                        // example address name takes parameter 1 from column 1 and
                                        // city takes parameter 2 from column 2.
                                        for (int i = 3; i < lHeader.length; i++) {
                                            lPrepStmt.setString(i - 2, row.get(Integer
                                                    .parseInt(lHeader[i].split("=")[1])));
                                        }
                                        // The key goes into the last parameter, lHeader.length-2
                                        // (3 in the example), taken from the column given after
                                        // "pid=".
                                        lPrepStmt.setString(lHeader.length - 2, row
                                                .get(Integer
                                                        .parseInt(lHeader[2].split("=")[1])));
                                        // Execute the query
                                        int lAffected = lPrepStmt.executeUpdate();
                                        // The update counts the rows matched by the key. Zero
                                        // means no row has that key yet, so the line is inserted
                                        // instead.
                                        if (log4j.isDebugEnabled())
                                            log4j.debug("updates done " + lAffected);
                                        // on no affected rows do insert
                                        if (lAffected == 0) {
                                            // The update statement is closed before lPrepStmt is
                                            // reused for the insert, so only one statement per
                                            // line stays open.
                                            JdbcUtil.close(lPrepStmt);
                                            lSqlBuilder = new SqlBuilder();
                                            lSqlBuilder.append(lInsertQuery);
                                            lPrepStmt = lSqlBuilder
                                                    .prepareStatement(lConnection);
                                            String values = "";
                                            for (int i = 2; i < lHeader.length; i++) {
                                                // The insert lists the key first, so entry i binds
                                                // to parameter i-1: pid to 1 from column 0, name to
                                                // 2, city to 3.
                                                lPrepStmt
                                                        .setString(i - 1, row.get(Integer
                                                                .parseInt(lHeader[i]
                                                                        .split("=")[1])));
                                                // Collects the inserted values only for the debug
                                                // message below.
                                                values += row.get(Integer
                                                        .parseInt(lHeader[i].split("=")[1]))
                                                        + ",";
                                            }
                                            if (log4j.isDebugEnabled())
                                                log4j.debug("do insert " + values);
                                            lAffected = lPrepStmt.executeUpdate();
                                            if (log4j.isDebugEnabled())
                                                log4j.debug("inserts done " + lAffected);
                                        }

                                    } catch (SQLException e) {
                                        // The wrapped exception stops the import. The outer catch
                                        // turns it into a ServletException, and lines committed
                                        // earlier stay in the table.
                                        log4j.error("Error loading context questions", e);
                                        throw new Exception(
                                                "Error loading context questions", e);
                                    } finally {
                                        // Runs for each line, closing whichever statement, update
                                        // or insert, was prepared last.
                                        JdbcUtil.close(lPrepStmt);
                                    }
                                    // Commits after every line, so each upsert is kept on its own.
                                    lConnection.commit();
                                }
                            } finally {
                                // The reader is closed and the connection returned even when a
                                // line fails.
                                reader.close();
                                if (iJdbcConnectionPool != null) {
                                    iJdbcConnectionPool.returnConnection(lConnection);
                                }
                            }
                        } else {

                            // Non-TABLE settings are read by column name against the questions of
                            // the context at the setting's address.
                            mapReader = new CsvMapReader(
                                    new InputStreamReader(item.getInputStream()),
                                    CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE);
                            // the name mapping provides the basis for
                            // correct parsing
                            Context ctx = new Context(lSetting.getXAMAddress());
                            // The first line of the file supplies the column names used as map
                            // keys for every later row.
                            final String[] header = mapReader.getHeader(true);
                            Iterator<Map.Entry<Integer, Question>> questionIter = ctx
                                    .getQuestions().entrySet().iterator();

                            Map<String, Integer> lHeaderMap = new HashMap<String, Integer>();

                            // Maps each question's name to its question id, so CSV columns are
                            // matched to questions by name. With duplicate names the later entry
                            // wins.
                            while (questionIter.hasNext()) {
                                Map.Entry<Integer, Question> ent = questionIter.next();
                                lHeaderMap.put(ent.getValue().getQuestionName(),
                                        ent.getKey());
                            }
                            CellProcessor[] processors = new CellProcessor[0];
                            List<CellProcessor> lProcs = new ArrayList<CellProcessor>();

                            // The "id" column must not be empty. Every other column may be empty,
                            // which gives a null answer.
                            for (String lHeader : header) {

                                if (lHeader.equals("id")) {
                                    lProcs.add(new NotNull());
                                } else {
                                    lProcs.add(new Optional());
                                }
                            }
                            processors = lProcs.toArray(processors);

                            Map<String, Object> itemMap;
                            while ((itemMap = mapReader.read(header, processors)) != null) {
                                // Each row builds its own Instance, tied to the context and to the
                                // filling subject from the form.
                                Instance lInstance = new Instance();
                                lInstance.setContext(ctx);
                                lInstance.setFillingSubject(lFillingSubject);
                                for (String key : itemMap.keySet()) {
                                    // An id of "N" creates a new instance. Any other id must be
                                    // numeric and selects an existing instance.
                                    if (key.equals("id")) {
                                        // "N" marks a new instance
                                        if (itemMap.get("id").equals("N"))
                                            lInstance.create();
                                        else
                                            lInstance.setInstanceId(Integer
                                                    .parseInt(itemMap.get("id").toString()));
                                    } else {
                                        // Columns whose name matches no question are skipped.
                                        if (lHeaderMap.get(key) != null) {
                                            int lQuestionId = lHeaderMap.get(key)
                                                    .intValue();
                                            lInstance.addAnswer(lQuestionId,
                                                    (String) itemMap.get(key));
                                        }
                                    }

                                }
                                // Each row is processed as soon as all its cells are applied,
                                // before the next row is read.
                                lInstance.process();
                            }
                        }
                    }
                }
                // Picks the separator that keeps existing query parameters. A next_url of
                // /done?x=1 and a file named a b.csv give /done?x=1&RESULT=a+b.csv.
                if (lNextUrl.contains("?"))
                    lNextUrl += "&";
                else
                    lNextUrl += "?";
                lNextUrl += "RESULT=" + URLEncoder.encode(lFileName, "UTF-8");
                // The redirect is sent only after every uploaded file has been handled.
                response.sendRedirect(lNextUrl);

            } catch (FileUploadException e) {
                throw new ServletException(e);
            } catch (Exception e) {
                // Any other failure, including a rejected next_url or a wrapped SQL error, reaches
                // the client as a ServletException.
                throw new ServletException(e);
            } finally {
                if (mapReader != null)
                    mapReader.close();
            }
        } else {
            throw new ServletException("no multipart post");
        }
    }

    /**
     * Quotes a value that holds the separator, a quote or a line break, as the import reads it.
     */
    private static String csvValue(String pValue) {
        // Null and values without special characters are returned as they are. Otherwise inner
        // quotes are doubled and the value is wrapped, so say "hi" becomes "say ""hi""".
        if (pValue == null || !CSV_QUOTE_NEEDED.matcher(pValue).find())
            return pValue;
        return "\"" + pValue.replace("\"", "\"\"") + "\"";
    }

    /**
     * Checks that a redirect target is relative or points to the requested host.
     */
    private static boolean isLocalUrl(String pUrl, HttpServletRequest pRequest) {
        // Values with no scheme and no authority, such as "" or /page, count as local.
        // Scheme-relative values such as //host/path carry an authority and go on to the host
        // check.
        try {
            URI lUri = new URI(pUrl);
            String lScheme = lUri.getScheme();
            if (lScheme == null && lUri.getRawAuthority() == null)
                return true;
            // Only http and https may name a host. Any other scheme is refused.
            if (lScheme != null && !lScheme.equalsIgnoreCase("http")
                    && !lScheme.equalsIgnoreCase("https"))
                return false;
            // The host must equal the request's server name, ignoring case. The port is not
            // compared.
            return lUri.getHost() != null
                    && lUri.getHost().equalsIgnoreCase(pRequest.getServerName());
        } catch (URISyntaxException e) {
            // A value that cannot be parsed as a URI is treated as not local.
            return false;
        }
    }

    /**
     * Setup connection pool properties.
     */
    private void setupConnectionPool() {
        // Reads the pool name from configuration on every call, so a changed name is used by the
        // next table import.
        iConnectionPoolName = ConfigurationProperties.get().get(
                "defaultJdbcConnectionName");

        if (log4j.isDebugEnabled())
            log4j.debug("Using connection pool: " + iConnectionPoolName);

        iJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(
                iConnectionPoolName);
    }

}
