/*
 * Tests the content commands: projects, publish, delete, get, export, extracts and materialized
 * views. Each test drives tabcmd through the inherited run, refusal and serverRefusal helpers and
 * checks the returned request, the written files or the error text. publishWorkbooks runs once
 * before all tests and creates project Finance, with Sales in it and Packed and Orders in the
 * default project. Every test relies on that content, and all tests share one server state, so a
 * test that adds content uses its own names, such as Q1, Sub or Temp.
 */
package com.elverel.tabcmd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.http.HttpUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Projects, publishing, downloads, exports, extracts and materialized views. */
class ContentCommandsTest extends StandInTest {
    /**
     * A minimal workbook with the data sources Orders and Returns and the worksheets Overview, By
     * Region and Trend. The extract and export assertions expect exactly these names, for example
     * "from Orders, Returns" and the page order in the full PDF.
     */
    private static final String TWB = "<?xml version='1.0'?><workbook><datasources><datasource name='Orders'/>"
            + "<datasource name='Returns'/></datasources><worksheets><worksheet name='Overview'/>"
            + "<worksheet name='By Region'/><worksheet name='Trend'/></worksheets></workbook>";
    private static String s_twb;
    private static String s_twbx;

    /**
     * The project is created first, because the first publish targets it with -r Finance.
     */
    @BeforeAll
    static void publishWorkbooks() throws IOException {
        run("createproject", "-n", "Finance", "-d", "Money");
        s_twb = file("Sales.twb", TWB);
        // The .twbx is a zip whose only entry holds the same workbook XML as Sales.twb.
        s_twbx = zip("Packed.twbx", "Packed.twb", TWB);
        run("publish", s_twb, "-r", "Finance");
        run("publish", s_twbx);
        // Published without -r, so it lands in the default project, where the data source commands
        // below look for Orders by name alone.
        run("publish", file("Orders.tds", "<datasource name='Orders'/>"));
    }

    /**
     * Writes a zip with one entry under s_dir and returns its path as a string.
     */
    private static String zip(String name, String entry, String content) throws IOException {
        Path path = s_dir.resolve(name);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(path))) {
            zip.putNextEntry(new ZipEntry(entry));
            // Closing the ZipOutputStream also closes the open entry and finishes the archive.
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return path.toString();
    }

    /**
     * The Random is seeded with the size, so the same size always gives the same bytes;
     * binary("Small.hyper", 3000) writes identical contents on every run.
     */
    private static String binary(String name, int size) throws IOException {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        try (OutputStream output = Files.newOutputStream(s_dir.resolve(name))) {
            output.write(data);
        }
        return s_dir.resolve(name).toString();
    }

    private static String status(HttpRequest request) {
        // The tests compare this text with a published name or a result sentence.
        return HttpUtils.getJobStatusFromResponse(request);
    }

    @Test
    void createAndDeleteProjects() {
        // Creates Q1 under Finance, checks that a second create is refused, deletes Q1, and checks
        // that a second delete is refused, so no Q1 is left behind.
        run("createproject", "-n", "Q1", "--parent-project-path", "Finance");
        assertEquals("Project 'Finance/Q1' already exists",
                serverRefusal("createproject", "-n", "Q1", "--parent-project-path", "Finance"));
        run("deleteproject", "Q1", "--parent-project-path", "Finance");
        assertEquals("Project 'Finance/Q1' not found", serverRefusal("deleteproject", "Q1", "--parent-project-path", "Finance"));
    }

    @Test
    void publishWorkbooksAndDataSources() throws IOException {
        run("createproject", "-n", "Sub", "--parent-project-path", "Finance");
        // The name "Packed WB" comes back as "PackedWB", without the space.
        assertEquals("PackedWB", status(run("publish", s_twbx, "-n", "Packed WB", "-r", "Sub", "--parent-project-path",
                "Finance", "-d", "Packed", "--tabbed", "--thumbnail-username", "admin", "--encrypt-extracts")));
        // With no -n, the name is the file name without its extension: OrdersPack.tdsx gives
        // OrdersPack.
        assertEquals("OrdersPack", status(run("publish", zip("OrdersPack.tdsx", "Orders.tds", "<datasource/>"),
                "--db-username", "dbuser", "--db-password", "dbpw", "--save-db-password")));
        // Publishes the fixture's Orders.tds again with -o and OAuth options; the status still
        // names Orders.
        assertEquals("Orders", status(run("publish", s_dir.resolve("Orders.tds").toString(), "-o",
                "--oauth-username", "me", "--save-oauth")));
        // Sales already sits in Finance from the fixture, so publishing it there again without -o
        // is refused.
        assertEquals("A workbook named 'Sales' already exists in project 'Finance'",
                serverRefusal("publish", s_twb, "-r", "Finance"));
        // The two thumbnail options exclude each other.
        assertEquals("--thumbnail-username and --thumbnail-group cannot be given together",
                refusal("publish", s_twb, "--thumbnail-username", "a", "--thumbnail-group", "b"));
        // Only the start is compared, because the message goes on after the server's text.
        assertTrue(refusal("publish", s_twb, "--thumbnail-username", "nobody", "-o", "-r", "Finance")
                .startsWith("Unexpected response from the server: Thumbnail user 'nobody' not found"));
    }

    @Test
    void publishKeychainAsUtf8UnderOtherPlatformCharset() throws Exception {
        // Runs tabcmd in a separate JVM whose platform charset is ISO-8859-1 and passes it the
        // non-ASCII user name "jörg". The test's session.file property is handed on to the child.
        ProcessBuilder tabcmd = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dfile.encoding=ISO-8859-1", "-Dsession.file=" + System.getProperty("session.file"), "-cp",
                System.getProperty("java.class.path"), Tabcmd.class.getName(), "publish",
                s_dir.resolve("Orders.tds").toString(), "-n", "Latin", "--db-username", "j\u00f6rg").inheritIO();
        // The environment locale is UTF-8 while file.encoding is ISO-8859-1, so the two charsets
        // differ.
        tabcmd.environment().put("LC_ALL", "C.UTF-8");
        // Exit code 0 means the child published; inheritIO sends its output to the test log.
        assertEquals(0, tabcmd.start().waitFor());
    }

    @Test
    void publishExtractsInChunksAndUpdateThem() throws IOException {
        // First publish of 2,500,000 bytes, followed by an append of 3,000 bytes.
        String big = binary("Big.hyper", 2_500_000);
        assertEquals("Big", status(run("publish", big)));
        String small = binary("Small.hyper", 3000);
        // --append answers with the existing data source, whose repository-url is still Big.
        assertEquals("Big", text(run("publish", small, "-n", "Big", "--append"), "/datasource/repository-url"));
        run("get", "/datasources/Big.hyper", "-f", s_dir.resolve("got.hyper").toString());
        // After the append the download must be 2,500,000 + 3,000 = 2,503,000 bytes long.
        assertEquals(2_503_000, Files.size(s_dir.resolve("got.hyper")));
        // --replace on the same data source; the test checks only that it does not fail.
        run("publish", small, "-n", "Big", "--replace");
        // --append is refused for a .twb file.
        assertEquals("--append and --replace cannot be used with a .twb file", refusal("publish", s_twb, "--append"));
    }

    @Test
    void publishSamplesIntoProject() {
        // The Samples project must exist before publishsamples -n can target it.
        run("createproject", "-n", "Samples");
        run("publishsamples", "-n", "Samples");
        // The view path uses SampleSales, while the refusal below names the workbook 'Sample
        // Sales'. The file name comes from the view, Overview.png.
        assertEquals("Overview.png", run("export", "SampleSales/Overview", "--png", "-f",
                s_dir.resolve("sample.png").toString()).getResponseFilename());
        // Publishing the samples a second time into the same project is refused.
        assertEquals("Workbook 'Sample Sales' already exists in project 'Samples'",
                serverRefusal("publishsamples", "-n", "Samples"));
    }

    @Test
    void deleteWorkbooksAndDataSources() throws IOException {
        run("publish", s_twb, "-n", "Temp", "-r", "Finance");
        run("delete", "Temp", "-r", "Finance");
        run("publish", s_dir.resolve("Orders.tds").toString(), "-n", "TempDs");
        run("delete", "--datasource", "TempDs");
        // Deleting Temp again is refused, which shows that the first delete took effect.
        assertEquals("No workbook 'Temp' in project 'Finance'", serverRefusal("delete", "--workbook", "Temp", "-r", "Finance"));
        // A workbook name and --datasource together are refused, and so is neither.
        assertEquals("Give either a workbook or a data source, not both", refusal("delete", "Temp", "--datasource", "X"));
        assertEquals("delete requires a workbook or a data source name", refusal("delete"));
    }

    @Test
    void getFilesAndViews() throws IOException {
        Path workbook = s_dir.resolve("copy.twb");
        run("get", "/workbooks/Sales.twb", "-f", workbook.toString());
        // The downloaded workbook must equal the published file byte for byte.
        assertArrayEquals(Files.readAllBytes(Path.of(s_twb)), Files.readAllBytes(workbook));
        Path png = s_dir.resolve("view.png");
        run("get", "/views/Sales/Overview.png", "-f", png.toString());
        assertEquals("\u0089PNG", new String(Files.readAllBytes(png), 0, 4, StandardCharsets.ISO_8859_1));
        // A view path with no extension comes back as Trend.pdf.
        HttpRequest pdf = run("get", "/views/Sales/Trend", "-f", s_dir.resolve("view.pdf").toString());
        assertEquals("Trend.pdf", pdf.getResponseFilename());
    }

    @Test
    void exportViews() throws IOException {
        Path csv = s_dir.resolve("view.csv");
        run("export", "Sales/ByRegion?region=West", "-f", csv.toString());
        // The query string ?region=West becomes a row of its own, and the path's "ByRegion" is
        // reported as "By Region". The size "800,600" is quoted because it holds a comma, and the
        // lines end in CRLF.
        assertEquals("Workbook,View,Parameter,Value\r\nSales,By Region,format,csv\r\nSales,By Region,:size,\"800,600\"\r\n"
                + "Sales,By Region,region,West\r\n", Files.readString(csv));
        // A PNG export with --width 300 and --height 200; only the response file name is checked.
        HttpRequest png = run("export", "Sales/Trend", "--png", "--width", "300", "--height", "200",
                "-f", s_dir.resolve("t.png").toString());
        assertEquals("Trend.png", png.getResponseFilename());
        Path pdf = s_dir.resolve("t.pdf");
        run("export", "Sales/Trend", "--pdf", "--pagesize", "a4", "--pagelayout", "landscape", "-f", pdf.toString());
        String page = Files.readString(pdf, StandardCharsets.ISO_8859_1);
        // A4 is 595 by 842 points, so landscape gives a MediaBox of 842 by 595. Only the Trend
        // page may appear.
        assertTrue(page.contains("/MediaBox [0 0 842 595]") && page.contains("(Trend) Tj") && !page.contains("(Overview)"));
        run("export", "Sales/Trend", "--fullpdf", "--pagesize", "legal", "-f", pdf.toString());
        page = Files.readString(pdf, StandardCharsets.ISO_8859_1);
        // Legal is 612 by 1008 points, portrait by default. --fullpdf lists every view, and
        // Overview comes before By Region.
        assertTrue(page.contains("/MediaBox [0 0 612 1008]") && page.contains("(Overview) Tj 0 -20 Td (By Region)"));
    }

    @Test
    void exportInLanguageAndRefusals() throws IOException {
        // The default Locale is saved and put back in finally, so any change made while exporting
        // in German does not reach other tests.
        Locale locale = Locale.getDefault();
        try {
            Path csv = s_dir.resolve("de.csv");
            run("export", "Sales/Overview", "--language", "de", "--country", "DE", "-f", csv.toString());
            // --language de with --country DE shows up in the CSV as de_DE.
            assertTrue(Files.readString(csv).contains("Sales,Overview,language,de_DE"));
        } finally {
            Locale.setDefault(locale);
        }
        // A name without a slash, a name with white space, a non-integer width and --language
        // without --country are each refused.
        assertEquals("export requires a name of the form WORKBOOK/VIEW", refusal("export", "Sales"));
        assertTrue(refusal("export", "Sales/By Region").startsWith("The WORKBOOK/VIEW name must not hold white space"));
        assertEquals("'wide' is not an integer, as option --width requires", refusal("export", "Sales/Trend", "--width", "wide"));
        assertEquals("export needs both --language and --country", refusal("export", "Sales/Trend", "--language", "de"));
    }

    @Test
    void createAndDeleteExtracts() {
        // --include-all takes both embedded data sources, and --encrypt yes makes the extract
        // encrypted.
        assertEquals("Created an encrypted extract for workbook 'Sales' from Orders, Returns", status(run(
                "createextracts", "--workbook", "Sales", "--project", "Finance", "--include-all", "--encrypt", "yes")));
        // --url names the packed workbook, and only Returns is extracted.
        assertEquals("Created an extract for workbook 'Packed' from Returns",
                status(run("createextracts", "--url", "Packed", "--embedded-datasources", "Returns")));
        // The list includes "Nope", a name the workbook does not hold, and the request fails with
        // this message.
        assertEquals("Creating the extract failed", refusal("createextracts", "-w", "Sales", "--project", "Finance",
                "--parent-project-path", "", "--embedded-datasources", "Orders", "Nope"));
        // A workbook needs --include-all or --embedded-datasources.
        assertEquals("createextracts for a workbook requires --include-all or --embedded-datasources",
                refusal("createextracts", "-w", "Sales", "--project", "Finance"));
        // A bad --encrypt value ends in IllegalArgumentException, not in ReportableException.
        assertThrows(IllegalArgumentException.class, () -> run("createextracts", "-d", "Orders", "--encrypt", "maybe"));
        run("deleteextracts", "--url", "Packed", "--include-all");
        // After the delete above, a second delete finds no extract.
        assertEquals("The workbook 'Packed' has no extract", serverRefusal("deleteextracts", "--url", "Packed", "--include-all"));
        // With no project given, the default project 'Default' is searched.
        assertEquals("No datasource 'Nope' in project 'Default'", serverRefusal("createextracts", "--datasource", "Nope"));
    }

    @Test
    void refreshExtracts() {
        // Orders needs an extract before it can be refreshed.
        run("createextracts", "--datasource", "Orders");
        assertEquals("Incremental refresh of the extract of datasource 'Orders' done",
                status(run("refreshextracts", "--datasource", "Orders", "--incremental")));
        assertEquals("Full refresh of the extract of datasource 'Orders' done, calculations added",
                status(run("refreshextracts", "--datasource", "Orders", "--synchronous", "--addcalculations")));
        // The calculation options can't be combined with --incremental.
        assertEquals("--addcalculations and --removecalculations cannot be given with --incremental",
                refusal("refreshextracts", "Sales", "--removecalculations", "--incremental"));
        // Creates, refreshes and partly deletes the extract of Sales in Finance; only the Orders
        // data source is deleted.
        run("createextracts", "--workbook", "Sales", "--project", "Finance", "--include-all");
        run("refreshextracts", "--workbook", "Sales", "--project", "Finance", "--removecalculations");
        run("deleteextracts", "--workbook", "Sales", "--project", "Finance", "--embedded-datasources", "Orders");
        // A synchronous refresh of Sales named by its URL then fails with this message.
        assertEquals("Refreshing the extract failed", refusal("refreshextracts", "Sales", "--synchronous"));
        // A refresh with no target is refused.
        assertEquals("Give a workbook URL, --url, --workbook or --datasource", refusal("refreshextracts"));
    }

    @Test
    void materializeViews() {
        // Used with run rather than refusal: the request succeeds, but its details report that the
        // site does not allow materialized views.
        HttpRequest refused = run("materializeviews", "Sales", "--allow-workbook", "--project", "Finance");
        assertEquals("Materialized views are not allowed on site 'Default'", text(refused, "//details"));
        // Allows the site for all workbooks; after that the workbook request below comes back with
        // empty details.
        run("materializeviews", "--allow-site", "--all-workbooks");
        assertEquals("", text(run("materializeviews", "Sales", "--allow-workbook", "--project", "Finance",
                "--materialize-now"), "//details"));
        // The empty workbook argument goes with a site-level change that turns the site setting
        // off again.
        run("materializeviews", "", "--no-allow-site", "--selected-workbooks");
        // Workbook and site options exclude each other, --parent-project-path needs --project, and
        // the workbook selectors need a site option and exclude each other.
        assertEquals("Give either --[no-]allow-workbook or --[no-]allow-site", refusal("materializeviews", "Sales",
                "--allow-workbook", "--allow-site"));
        assertEquals("--parent-project-path can only be given with --project",
                refusal("materializeviews", "Sales", "--allow-workbook", "--parent-project-path", "X"));
        assertEquals("--selected-workbooks and --all-workbooks can only be given with --[no-]allow-site",
                refusal("materializeviews", "Sales", "--no-allow-workbook", "--all-workbooks"));
        assertEquals("Give either --selected-workbooks or --all-workbooks, not both",
                refusal("materializeviews", "--allow-site", "--all-workbooks", "--selected-workbooks"));
    }
}
