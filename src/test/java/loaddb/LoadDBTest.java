/*
 * Drives LoadDB as an end user would, in a child JVM, and checks its results in the PostgreSQL
 * database that the tests share with it. Each test first drops the tables it expects and builds an
 * .xls workbook in a temporary folder. It then runs either the command line or the window through
 * run, which keeps the child's merged console text in output. Finally it reads the resulting
 * tables back through JDBC with columns and rows. Tests that load the same table names can disturb
 * one another, because the database is shared.
 */
package loaddb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jidesoft.swing.CheckBoxList;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;

import jxl.Workbook;
import jxl.write.Boolean;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.NumberFormats;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs LoadDB's jobs as its users do, in a child JVM, against the database that .ci/run provides.
 */
public class LoadDBTest {

    /**
     * Must name the same database and account as LOGIN, so that the checks read the tables the
     * child process wrote.
     */
    private static final String URL = "jdbc:postgresql://localhost:5432/Antontona";
    /**
     * Login options that args puts in front of every command line; the password option is the one
     * the usage test leaves out.
     */
    private static final String[] LOGIN = { "-d", "Antontona", "-u", "dbloader", "-w", "changeme" };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The merged stdout and stderr of the last run; it is used as the message of every assertion
     * that follows that run.
     */
    private String output;

    @Test
    public void commandLineLoadsEverySheetButTheUOnes() throws Exception {
        drop( "People", "Users", "Say \"hi\"" );
        sql( "CREATE TABLE \"People\" (old INTEGER)" );
        File book = book(
                new NamedSheet( "People",
                        new Label( 0, 0, "Name" ), new Label( 1, 0, "Amount" ), new Label( 3, 0, "Hidden" ),
                        new Label( 0, 1, "  Ann " ), new Number( 1, 1, 3 ), new Label( 3, 1, "x" ),
                        new Label( 0, 2, "Bob" ), new Number( 1, 2, 1234.5678, new WritableCellFormat( NumberFormats.THOUSANDS_FLOAT ) ),
                        new Boolean( 0, 3, true ) ),
                new NamedSheet( "Users", new Label( 0, 0, "Login" ), new Label( 0, 1, "ann" ) ),
                new NamedSheet( "Say \"hi\"", new Label( 0, 0, "Wo\"rd" ), new Label( 0, 1, "hello" ) ) );

        run( 0, "loaddb.LoadDB", args( book.getPath() ) );

        // Column 2 has no header, so Hidden in column 3 must not become a column; a number sheet
        // column becomes numeric and a text column becomes varchar(80).
        assertEquals( "Name character varying(80), Amount numeric", columns( "People" ) );
        // The expected rows show that "  Ann " is trimmed and that the thousands format does not
        // round 1234.5678. The Boolean cell is stored as text, and its empty Amount comes back as
        // null.
        assertEquals( Arrays.asList( "Ann|3", "Bob|1234.5678", "true|null" ), rows( "People" ) );
        assertEquals( "Wo\"rd character varying(80)", columns( "Say \"hi\"" ) );
        assertEquals( Arrays.asList( "hello" ), rows( "Say \"hi\"" ) );
        // An empty string means no such table, so a sheet named Users is skipped.
        assertEquals( "", columns( "Users" ) );
    }

    @Test
    public void commandLineMistakesEndWithTheirExitCodes() throws Exception {
        drop( "Good", "Dates" );
        File book = book(
                new NamedSheet( "Good", new Label( 0, 0, "Name" ), new Label( 0, 1, "Ann" ) ),
                new NamedSheet( "Dates", new Label( 0, 0, "When" ), new DateTime( 0, 1, new Date() ) ) );

        // The password is missing, so the usage text and exit code 1 are expected.
        run( 1, "loaddb.LoadDB", "-d", "Antontona", "-u", "dbloader", book.getPath() );
        assertTrue( output, output.contains( "usage: loaddb" ) );

        File missing = new File( folder.getRoot(), "missing.xls" );
        run( 1, "loaddb.LoadDB", args( missing.getPath() ) );
        assertTrue( output, output.contains( "LoadDB: file " + missing + " does not exist!" ) );

        // Binding port 0 takes a port that was free and closes it again, so nothing should be
        // listening there and the connection should fail with exit code 2.
        int freePort;
        try ( ServerSocket socket = new ServerSocket( 0 ) ) {
            freePort = socket.getLocalPort();
        }
        run( 2, "loaddb.LoadDB", args( "-p", "" + freePort, book.getPath() ) );

        run( 3, "loaddb.LoadDB", args( book.getPath() ) );
        assertTrue( output, output.contains( "Sorry: cannot convert the table content" ) );
        // Good comes before Dates in the book, so its rows stay loaded when the date cell makes
        // the load stop with exit code 3. Dates is left without a table.
        assertEquals( Arrays.asList( "Ann" ), rows( "Good" ) );
        assertEquals( "", columns( "Dates" ) );
    }

    @Test
    public void windowListsEverySheetAndLoadsTheCheckedOnes() throws Exception {
        drop( "Alpha", "Beta", "Users" );
        File book = book(
                new NamedSheet( "Alpha", new Label( 0, 0, "A" ), new Label( 0, 1, "a" ) ),
                new NamedSheet( "Beta", new Label( 0, 0, "B" ), new Label( 0, 1, "b" ) ),
                new NamedSheet( "Users", new Label( 0, 0, "U" ), new Label( 0, 1, "u" ) ) );

        LoadDB window = new LoadDB( Workbook.getWorkbook( book ) );
        try {
            // Unlike the command line, the window lists Users among the sheets.
            CheckBoxList list = find( window, CheckBoxList.class, null );
            find( window, AbstractButton.class, "Select all" ).doClick();
            assertArrayEquals( new Object[] { "Alpha", "Beta", "Users" }, list.getCheckBoxListSelectedValues() );
            find( window, AbstractButton.class, "Select none" ).doClick();
            assertEquals( 0, list.getCheckBoxListSelectedValues().length );
        } finally {
            window.dispose();
        }

        // Loading runs in a child JVM and must end by itself with exit code 0 within the timeout
        // in run.
        run( 0, CheckAndLoad.class.getName(), book.getPath(), "Alpha", "Users" );
        assertEquals( Arrays.asList( "a" ), rows( "Alpha" ) );
        assertEquals( Arrays.asList( "u" ), rows( "Users" ) );
        assertEquals( "", columns( "Beta" ) );

        run( 0, OpenAndClose.class.getName(), book.getPath() );
    }

    /**
     * Opens the window on the workbook of args[0], checks the sheets named by the other arguments
     * and presses "Load DB" with the window's default fields.
     */
    public static class CheckAndLoad {
        public static void main( String[] args ) throws Exception {
            LoadDB window = new LoadDB( Workbook.getWorkbook( new File( args[0] ) ) );
            find( window, CheckBoxList.class, null ).addCheckBoxListSelectedValues( Arrays.copyOfRange( args, 1, args.length ) );
            find( window, AbstractButton.class, "Load DB" ).doClick();
        }
    }

    /**
     * Opens the window on the workbook of args[0] and closes it as its close button does.
     */
    public static class OpenAndClose {
        public static void main( String[] args ) throws Exception {
            LoadDB window = new LoadDB( Workbook.getWorkbook( new File( args[0] ) ) );
            window.dispatchEvent( new WindowEvent( window, WindowEvent.WINDOW_CLOSING ) );
        }
    }

    /**
     * Searches depth first and returns the first component of the given type whose button text
     * equals label, or null if there is none. A non-null label casts each matching component to
     * AbstractButton, so it suits only button types.
     */
    private static < T extends Component> T find( Container container, Class< T> type, String label ) {
        for ( Component component : container.getComponents() ) {
            if ( type.isInstance( component ) && ( label == null || label.equals( ( ( AbstractButton ) component ).getText() ) ) )
                return type.cast( component );
            if ( component instanceof Container ) {
                T found = find( ( Container ) component, type, label );
                if ( found != null )
                    return found;
            }
        }
        return null;
    }

    private static String[] args( String... more ) {
        // Puts LOGIN in front, so args("b.xls") gives the six login words followed by "b.xls",
        // seven in all.
        String[] all = Arrays.copyOf( LOGIN, LOGIN.length + more.length );
        System.arraycopy( more, 0, all, LOGIN.length, more.length );
        return all;
    }

    /**
     * Runs mainClass in a child JVM on the test's class path, checks its exit code and keeps what
     * it printed in output.
     */
    private void run( int exitCode, String mainClass, String... args ) throws Exception {
        List< String> command = new ArrayList< String>( Arrays.asList(
                System.getProperty( "java.home" ) + "/bin/java", "-cp", System.getProperty( "java.class.path" ), mainClass ) );
        command.addAll( Arrays.asList( args ) );
        File log = folder.newFile();
        // Sending output to a file rather than a pipe means a child that prints a lot cannot block
        // while the test waits.
        Process process = new ProcessBuilder( command ).redirectErrorStream( true ).redirectOutput( log ).start();
        boolean ended = process.waitFor( 60, TimeUnit.SECONDS );
        // The forced kill only matters for a child that is still running after the timeout; it
        // also makes exitValue below safe to call.
        process.destroyForcibly();
        // The log is read before the assertions so that a timeout or a wrong exit code reports
        // what the child printed.
        output = Files.readString( log.toPath() );
        assertTrue( "still running: " + output, ended );
        assertEquals( output, exitCode, process.exitValue() );
    }

    private record NamedSheet( String name, WritableCell... cells ) {
    }

    private File book( NamedSheet... sheets ) throws Exception {
        // The fixed name means each test can build only one book, since newFile fails on an
        // existing file.
        File file = folder.newFile( "book.xls" );
        WritableWorkbook book = Workbook.createWorkbook( file );
        for ( NamedSheet named : sheets ) {
            // Passing the current sheet count as the index appends, so the sheets keep the order
            // they were given in.
            WritableSheet sheet = book.createSheet( named.name(), book.getNumberOfSheets() );
            for ( WritableCell cell : named.cells() )
                sheet.addCell( cell );
        }
        // Nothing reaches the file until write, and close then releases it for the child process.
        book.write();
        book.close();
        return file;
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection( URL, "dbloader", "changeme" );
    }

    private static String quote( String table ) {
        // Doubles embedded quotes, so Say "hi" becomes "Say ""hi""" and is used as one identifier.
        return "\"" + table.replace( "\"", "\"\"" ) + "\"";
    }

    private static void sql( String sql ) throws Exception {
        try ( Connection db = connect(); Statement stmt = db.createStatement() ) {
            stmt.executeUpdate( sql );
        }
    }

    private static void drop( String... tables ) throws Exception {
        for ( String table : tables )
            sql( "DROP TABLE IF EXISTS " + quote( table ) );
    }

    /**
     * The table's columns with their types, as "name type, ..."; "" where there is no such table.
     */
    private static String columns( String table ) throws Exception {
        // string_agg gives null when no columns match, and coalesce turns that into "". A null
        // character_maximum_length, as for numeric, makes the whole parenthesis null, so nothing
        // is added.
        try ( Connection db = connect(); PreparedStatement stmt = db.prepareStatement(
                "SELECT coalesce( string_agg( column_name || ' ' || data_type || coalesce( '(' || character_maximum_length || ')', '' ), ', ' ORDER BY ordinal_position ), '' )"
                + " FROM information_schema.columns WHERE table_schema = 'public' AND table_name = ?" ) ) {
            stmt.setString( 1, table );
            try ( ResultSet rs = stmt.executeQuery() ) {
                rs.next();
                return rs.getString( 1 );
            }
        }
    }

    private static List< String> rows( String table ) throws Exception {
        List< String> rows = new ArrayList< String>();
        try ( Connection db = connect(); Statement stmt = db.createStatement();
                ResultSet rs = stmt.executeQuery( "SELECT * FROM " + quote( table ) ) ) {
            while ( rs.next() ) {
                // Columns are joined with "|", and a null value is appended as the word null, as
                // in "true|null".
                StringBuilder row = new StringBuilder( rs.getString( 1 ) );
                for ( int column = 2; column <= rs.getMetaData().getColumnCount(); ++column )
                    row.append( "|" ).append( rs.getString( column ) );
                rows.add( row.toString() );
            }
        }
        return rows;
    }
}
