/*
 * Starts the webapp in an embedded Jetty server on a free port, fills one in-memory database with
 * CSV settings, XAM questions, instances and answers, then drives /csv over HTTP: a GET exports a
 * setting as semicolon-separated CSV, and a multipart POST imports a file and redirects. start
 * must run before any test, because every test reads iBase and iDb. All tests share one database
 * and JUnit sets no order, so each test checks only rows the others leave alone, such as the imp
 * context or person ids 1 and 2.
 */
package nl.veltetra.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.knowledgeplaza.util.ConfigurationProperties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the webapp from src/main/webapp in Jetty against the in-memory database of
 * src/test/resources/configuration.properties.
 */
public class XamCsvServletTest {

    /**
     * Pinned to HTTP/1.1 so that requests to the plain-http Jetty go out without an HTTP/2 upgrade
     * attempt.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /**
     * This marker must not occur in any field value or CSV text that post sends, or the server
     * would split the body at the wrong place.
     */
    private static final String BOUNDARY = "xamcsvtest";

    private static Server iServer;
    private static String iBase;
    private static Connection iDb;

    @BeforeClass
    public static void start() throws Exception {
        // Uses the same URL that the webapp's pool reads from configuration.properties. A
        // DriverManager connection starts in auto-commit mode, so the seeded rows are visible to
        // the webapp's own connections at once.
        iDb = DriverManager.getConnection(ConfigurationProperties.get().get("xam.url"), "sa", "");
        // Setting 1 exports context ctx ordered by name, setting 2 maps CSV fields 0, 1 and 2 onto
        // person columns, and setting 3 feeds context imp. Instance 102 belongs to 'other', so it
        // must not show up in the ctx export. The answer of 103 holds a quote and a semicolon so
        // that CSV quoting gets exercised.
        sql("insert into xamcsvsetting values (1, 'people.csv', 'ctx', 'name'),"
                + " (2, 'person.csv', 'TABLE|person|pid=0|name=1|age=2', null), (3, 'imp.csv', 'imp', '')",
            "insert into xamquestion (id, address, name) values (1, 'ctx', 'name'), (2, 'ctx', 'age'),"
                + " (3, 'other', 'name'), (11, 'imp', 'name'), (12, 'imp', 'age')",
            "insert into xaminstance values (100, 'ctx', 1), (101, 'ctx', 1), (102, 'other', 1),"
                + " (103, 'ctx', 1), (200, 'imp', 1)",
            "insert into xamanswer values (100, 1, 'Bob'), (100, 2, '30'), (101, 1, 'Ann'), (102, 3, 'Zed'),"
                + " (103, 1, 'Cy \"C\"; Jr'), (200, 11, 'Old'), (200, 12, '5')",
            "create table person (pid varchar(10) primary key, name varchar(50), age varchar(5))");
        iServer = new Server(0);
        WebAppContext lApp = new WebAppContext("src/main/webapp", "/");
        // The webapp loader asks the test classpath first, so the webapp uses the test's copies of
        // classes such as the configuration and pool classes.
        lApp.setParentLoaderPriority(true);
        iServer.setHandler(lApp);
        iServer.start();
        // This only works after start(), because the connector binds its port then.
        iBase = "http://localhost:" + ((ServerConnector) iServer.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        iServer.stop();
        iDb.close();
    }

    @Test
    public void exportsInstancesOrderedByOrderTag() throws Exception {
        HttpResponse<String> lResponse = get("/csv?setting_id=1");
        assertEquals(200, lResponse.statusCode());
        assertTrue(lResponse.headers().firstValue("Content-Type").get().startsWith("text/csv"));
        assertEquals("attachment; filename=\"people.csv\"",
                lResponse.headers().firstValue("Content-Disposition").get());
        // Rows are sorted by the name answer: Ann (101), Bob (100), Cy (103). 101 has no age, so
        // its row ends in an empty field. The value Cy "C"; Jr is wrapped in quotes with its inner
        // quotes doubled.
        assertEquals(Arrays.asList("id;name;age", "101;Ann;", "100;Bob;30", "103;\"Cy \"\"C\"\"; Jr\";"),
                lines(lResponse.body()));
    }

    @Test
    public void importsIntoXamAndRedirects() throws Exception {
        // The id N is not a number, so this row makes a new instance. Row 200 renames the existing
        // instance and leaves age empty.
        HttpResponse<String> lResponse = post("3", "/done?x=1", "imp.csv", "id;name;age\r\nN;New;7\r\n200;Renamed;\r\n");
        assertEquals(302, lResponse.statusCode());
        // next_url already has a query, so RESULT is appended with & and carries the uploaded
        // file's name.
        assertTrue(lResponse.headers().firstValue("Location").get().endsWith("/done?x=1&RESULT=imp.csv"));

        List<String> lLines = lines(get("/csv?setting_id=3").body());
        // A header and two rows: the new instance is added, and 200 is updated in place rather
        // than duplicated.
        assertEquals(3, lLines.size());
        // The empty age field cleared the 5 that 200 had before.
        assertTrue(lLines.toString(), lLines.contains("200;Renamed;"));
        assertTrue(lLines.toString(), lLines.stream().anyMatch(l -> l.matches("\\d+;New;7")));
    }

    @Test
    public void importsIntoTableInsertingThenUpdating() throws Exception {
        // A table setting has no header row, so the first line is data and pid 1 is inserted.
        assertEquals(302, post("2", "/done", "p.csv", "1;Ann;30\r\n").statusCode());
        HttpResponse<String> lResponse = post("2", "/done", "p.csv", "1;Anna;31\r\n2;Bo;40\r\n");
        assertEquals(302, lResponse.statusCode());
        // next_url has no query here, so RESULT follows a ?.
        assertTrue(lResponse.headers().firstValue("Location").get().endsWith("/done?RESULT=p.csv"));
        // Limited to pids 1 and 2 because failsWithoutWriting adds pid 3.
        assertEquals(Arrays.asList("1;Anna;31", "2;Bo;40"),
                query("select pid || ';' || name || ';' || age from person where pid in ('1', '2') order by pid"));
    }

    @Test
    public void failsWithoutWriting() throws Exception {
        // Missing setting_id, unknown setting, a form POST that is not multipart, an absolute
        // next_url to another host, and an unknown setting on import all give 500.
        assertEquals(500, get("/csv").statusCode());
        assertEquals(500, get("/csv?setting_id=999").statusCode());
        assertEquals(500, HTTP.send(HttpRequest.newBuilder(URI.create(iBase + "/csv"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("setting_id=2")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        assertEquals(500, post("2", "http://elsewhere.invalid/done", "p.csv", "9;Eve;50\r\n").statusCode());
        assertEquals(500, post("999", "/done", "p.csv", "9;Eve;50\r\n").statusCode());
        // failing rows give their connection back: more of them than the pool holds, then one that works
        for (int i = 0; i < 9; i++)
            assertEquals(500, post("2", "/done", "p.csv", "9\r\n").statusCode());
        // A connection left unreturned by the failures would make this call hang until the
        // 10-second timeout in post.
        assertEquals(302, post("2", "/done", "p.csv", "3;Cy;20\r\n").statusCode());
        // Pid 9 would come from either the elsewhere.invalid post or the one-field rows, so
        // neither wrote a row.
        assertFalse(query("select pid from person").contains("9"));
    }

    private static HttpResponse<String> get(String pPath) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(iBase + pPath)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> post(String pSettingId, String pNextUrl, String pFileName, String pCsv)
            throws Exception {
        StringBuilder lBody = new StringBuilder();
        // filling_subject is always 7. The file part goes after these fields and closes the body.
        String[][] lFields = {{"setting_id", pSettingId}, {"filling_subject", "7"}, {"next_url", pNextUrl}};
        for (String[] lField : lFields)
            lBody.append("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + lField[0]
                    + "\"\r\n\r\n" + lField[1] + "\r\n");
        lBody.append("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                + pFileName + "\"\r\nContent-Type: text/csv\r\n\r\n" + pCsv + "\r\n--" + BOUNDARY + "--\r\n");
        return HTTP.send(HttpRequest.newBuilder(URI.create(iBase + "/csv")).timeout(Duration.ofSeconds(10))
                .header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
                .POST(HttpRequest.BodyPublishers.ofString(lBody.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static List<String> lines(String pText) {
        // Handles both CRLF and LF endings. String.split drops trailing empty strings, so a final
        // line break adds no empty entry.
        return Arrays.asList(pText.split("\r?\n"));
    }

    /**
     * Runs the statements in the given order on one statement object. The person table is created
     * last, after the XAM rows.
     */
    private static void sql(String... pStatements) throws Exception {
        try (Statement lStatement = iDb.createStatement()) {
            for (String lSql : pStatements)
                lStatement.execute(lSql);
        }
    }

    /**
     * Collects only the first column of each row, as text, in result order.
     */
    private static List<String> query(String pSql) throws Exception {
        List<String> lValues = new ArrayList<String>();
        try (Statement lStatement = iDb.createStatement(); ResultSet lResultSet = lStatement.executeQuery(pSql)) {
            while (lResultSet.next())
                lValues.add(lResultSet.getString(1));
        }
        return lValues;
    }
}
