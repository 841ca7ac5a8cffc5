/*
 * Copies sheets of an Excel workbook, read with the jxl library, into PostgreSQL tables, one table
 * per sheet, from the command line or from a small Swing window. With arguments, main parses them
 * and loads every sheet whose name does not start with "U". With none, it lets the user pick a
 * file and opens a LoadDB window where sheets are ticked and connection fields edited. Both paths
 * fill the static connection fields before calling loadSheets, which builds the JDBC URL from
 * them. loadSheets takes each table's column names from the sheet's first row and their types from
 * its second, inserts every row after the first, and ends the process itself.
 */
package loaddb;

import com.jidesoft.swing.CheckBoxList;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jxl.Cell;
import jxl.CellType;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

public class LoadDB extends JFrame
        implements ActionListener {

    /**
     * Holds the last path chosen in the file chooser, under the "/loaddb" node of the user's
     * preferences, so it carries over between runs.
     */
    private static Preferences prefs = Preferences.userRoot().node( "/loaddb" );
    /**
     * Connection settings shared by both entry paths. parseArgs or actionPerformed writes them,
     * and they must be set before loadSheets runs, since it reads them rather than taking them as
     * parameters.
     */
    private static String databaseName;
    private static String userName;
    private static String passWord;
    private static String hostName;
    private static int portNumber;
    private static File file;
    /**
     * The workbook opened in main, kept so the load button can hand it to loadSheets.
     */
    private Workbook book;

    private JButton selectAll;
    private JButton selectNone;
    private JButton load;
    private CheckBoxList checkBoxList;

    private JTextField database;
    private JTextField username;
    private JTextField password;
    private JTextField host;
    private JTextField port;

    /**
     * Builds a vertical window in three parts: the list of sheet names to tick, a grid of labelled
     * connection fields with preset values, and a row of buttons that all report to this frame's
     * actionPerformed.
     */
    public LoadDB( Workbook book ) {
        this.book = book;

        Container content = getContentPane();
        content.setLayout( new BoxLayout( content, BoxLayout.Y_AXIS ) );

        // Line 1
        checkBoxList = new CheckBoxList( book.getSheetNames() );
        content.add( checkBoxList );


        // The GridLayout set below has zero rows and two columns, so the grid grows as needed and
        // each label sits beside its field.
        JPanel pane = new JPanel();
        // Grid layout
        pane.setLayout( new GridLayout( 0, 2 ) );

        // Line 2
        pane.add( new JLabel( "Host" ) );
        host = new JTextField( 10 );
        host.setText( "localhost" );
        pane.add( host );

        // Line 3
        pane.add( new JLabel( "Port" ) );
        port = new JTextField( 10 );
        port.setText( "5432" );
        pane.add( port );

        // Line 4
        pane.add( new JLabel( "Database" ) );
        database = new JTextField( 10 );
        database.setText( "Antontona" );
        pane.add( database );

        // Line 5
        pane.add( new JLabel( "Username" ) );
        username = new JTextField( 10 );
        username.setText( "dbloader" );
        pane.add( username );

        // Line 6
        pane.add( new JLabel( "Password" ) );
        password = new JTextField( 10 );
        password.setText( "changeme" );
        pane.add( password );

        content.add( pane );


        // Line 7
        pane = new JPanel();
        pane.setLayout( new BoxLayout( pane, BoxLayout.X_AXIS ) );

        selectAll = new JButton( "Select all" );
        selectAll.addActionListener( this );
        pane.add( selectAll );
        
        selectNone = new JButton( "Select none" );
        selectNone.addActionListener( this );
        pane.add( selectNone );

        load = new JButton( "Load DB" );
        load.addActionListener( this );
        pane.add( load );

        content.add( pane );
        // Closing the window ends the process; a load also ends it, through loadSheets.
        setDefaultCloseOperation( EXIT_ON_CLOSE );
        pack();
        setVisible( true );
    }

    /**
     * All three buttons share this listener, so the event source picks the action; any source
     * other than the two selection buttons is taken as the load button.
     */
    public void actionPerformed( ActionEvent e ) {
        if ( e.getSource() == selectAll )
            checkBoxList.selectAll();
        else if ( e.getSource() == selectNone )
            checkBoxList.selectNone();
        else {
            hostName = host.getText();
            // A port that is not a number makes parseInt throw NumberFormatException here, before
            // any connection is tried.
            portNumber = Integer.parseInt( port.getText() );
            databaseName = database.getText();
            userName = username.getText();
            passWord = password.getText();
            // The ticked sheet names come back as an Object array; loadSheets casts each one to
            // String.
            loadSheets( book, checkBoxList.getCheckBoxListSelectedValues() );
        }
    }


    private static void loadSheets( Workbook book, Object[] sheetNames ) {
        try {
            System.out.println( "Opening connection." );
            // One connection serves all sheets. JDBC connections start in auto-commit mode, so
            // each DROP, CREATE and INSERT commits on its own, and a sheet that fails partway
            // keeps the rows inserted before the failure.
            Connection dbConn = DriverManager.getConnection( "jdbc:postgresql://" + hostName + ":" + portNumber + "/" + databaseName, userName, passWord );
            boolean error = false;
            // Exit status for the whole run. It stays 0 unless an SQLException hits some sheet,
            // which sets it to 2 while the remaining sheets are still attempted.
            int status = 0;

            for ( Object sheetName : sheetNames ) {
                try {
                    Sheet sheet = book.getSheet( ( String ) sheetName );
                    // Double quotes inside a quoted identifier must be doubled
                    String quotedName = ( ( String ) sheetName ).replace( "\"", "\"\"" );
                    Statement stmt;
                    System.out.println( "Dropping the table." );
                    stmt = dbConn.createStatement();
                    // The old table is dropped first, so each load replaces the table rather than
                    // adding rows to it.
                    stmt.executeUpdate( "DROP TABLE IF EXISTS \"" + quotedName + "\"" );
                    stmt.close();

                    System.out.println( "Creating the table." );
                    StringBuffer buffer = new StringBuffer();
                    StringBuffer insertBuffer = new StringBuffer();
                    buffer.append( "CREATE TABLE \"" + quotedName + "\" (" );
                    insertBuffer.append( "INSERT INTO \"" + quotedName + "\" VALUES (" );

                    // A comma goes before every column except the first, in both the CREATE and
                    // the INSERT text, so the count of columns always matches the count of
                    // placeholders.
                    boolean first = true;
                    // Columns are read left to right up to the first empty header cell; that
                    // column and all after it are ignored. For headers "id", "name", "", "x", the
                    // else branch sets nbreColumn to 2, the increment makes column 3, and the loop
                    // stops with two columns.
                    int nbreColumn = sheet.getColumns();
                    for ( int column = 0; column < nbreColumn; ++column ) {
                        String cellName = sheet.getCell( column, 0 ).getContents();
                        if ( cellName != null && !cellName.equals( "" ) ) {
                            // The cell in row 1, the first data row, fixes the SQL type for every
                            // row below it.
                            CellType cellType = sheet.getCell( column, 1 ).getType();
                            if ( first )
                                first = false;
                            else {
                                buffer.append( "," );
                                insertBuffer.append( "," );
                            }
                            buffer.append( "\"" + cellName.replace( "\"", "\"\"" ) + "\"" );
                            insertBuffer.append( "?" );
                            // Text, empty and string-formula cells give a text column of up to 80
                            // characters, while numbers and number formulas give NUMERIC. Any
                            // other type, such as a date or boolean, is printed and flags the
                            // sheet.
                            if ( cellType == CellType.LABEL || cellType == CellType.EMPTY || cellType == CellType.STRING_FORMULA )
                                buffer.append( " CHARACTER VARYING(80)" );
                            else if ( cellType == CellType.NUMBER || cellType == CellType.NUMBER_FORMULA )
                                buffer.append( " NUMERIC" );
                            else {
                                System.err.println( cellType + ": " + sheet.getCell( column, 1 ).getContents() );
                                error = true;
                            }
                        } else
                            nbreColumn = column;
                    }
                    // Example: headers "id" and "name" over a number and a label give CREATE TABLE
                    // "T" ("id" NUMERIC,"name" CHARACTER VARYING(80)) and INSERT INTO "T" VALUES
                    // (?,?).
                    buffer.append( ")" );
                    insertBuffer.append( ")" );

                    if ( !error ) {
                        System.out.println( buffer.toString() );
                        stmt = dbConn.createStatement();
                        stmt.executeUpdate( buffer.toString() );
                        stmt.close();

                        // The INSERT is prepared once per sheet and rebound for each row. Because
                        // nbreColumn counts unbroken columns from 0, indexes 1 to nbreColumn match
                        // its placeholders.
                        PreparedStatement insert = dbConn.prepareStatement( insertBuffer.toString() );

                        System.out.println( "Inserting" );
                        // Starts at row 1 because row 0 holds the column names; row 1 serves both
                        // as the type sample and as the first inserted row.
                        for ( int row = 1; row < sheet.getRows(); ++row ) {
                            first = true;

                            for ( int column = 0; column < nbreColumn; ++column ) {
                                Cell cell = sheet.getCell( column, row );
                                CellType cellType = cell.getType();
                                // The column's type is looked up again from row 1, so each cell is
                                // judged against the type used in the CREATE statement.
                                CellType columnType = sheet.getCell( column, 1 ).getType();

                                // Parameter indexes are 1-based while columns are 0-based, so
                                // column 0 binds parameter 1. An empty cell in a NUMERIC column
                                // is NULL.
                                if ( cellType == CellType.EMPTY && ( columnType == CellType.NUMBER || columnType == CellType.NUMBER_FORMULA ) ) {
                                    insert.setNull( column + 1, Types.NUMERIC );
                                } else if ( cellType == CellType.NUMBER || cellType == CellType.NUMBER_FORMULA ) {
                                    // The cell's value, not the text its display format shows.
                                    insert.setDouble( column + 1, ( ( NumberCell ) cell ).getValue() );
                                } else {
                                    // Labels and other empty cells, and dates, booleans and errors,
                                    // are stored as the text they show.
                                    insert.setString( column + 1, cell.getContents().trim() );
                                }
                            }
                            // One INSERT is sent to the database for each spreadsheet row.
                            insert.executeUpdate();
                        }
                    } else {
                        System.err.println( "Sorry: cannot convert the table content" );
                        // Exits with status 3 as soon as a sheet has a column type that cannot be
                        // mapped. That sheet's DROP has already run, its table is not created, and
                        // later sheets are not loaded.
                        System.exit( 3 );
                    }
                } catch ( SQLException ex ) {
                    // An SQL error abandons only the current sheet; the loop goes on to the next
                    // one.
                    System.err.println( "LoadDB: SQL exception occured!" );
                    ex.printStackTrace();
                    status = 2;
                }
            }
            // The connection and the workbook are closed only here, after every sheet has been
            // tried.
            dbConn.close();
            book.close();
            // Reaching here ends the process, including the Swing window that called this method,
            // with status 2 if a sheet failed.
            System.exit( status );
        } catch ( SQLException ex ) {
            // Reached when the connection cannot be opened or closed; the process exits with
            // status 2.
            System.err.println( "LoadDB: SQL exception occured!" );
            ex.printStackTrace();
            System.exit( 2 );
        }

    }

    /**
     * Each option takes the next argument as its value, by advancing i an extra step. Any argument
     * that is not an option is taken as the file, so if several are given the last one wins.
     */
    private static void parseArgs( String[] args ) {

        // Host and port are reset to their defaults before the loop, so only options that are
        // given override them.
        hostName = "localhost";
        portNumber = 5432;

        for ( int i = 0; i < args.length; i++ ) {
            if ( args[i].equals( "-d" ) || args[i].equals( "--database" ) ) {
                databaseName = args[ ++i];
            } else if ( args[i].equals( "-u" ) || args[i].equals( "--user" ) ) {
                userName = args[ ++i];
            } else if ( args[i].equals( "-w" ) || args[i].equals( "--password" ) ) {
                passWord = args[ ++i];
            } else if ( args[i].equals( "-h" ) || args[i].equals( "--host" ) ) {
                hostName = args[ ++i];
            } else if ( args[i].equals( "-p" ) || args[i].equals( "--port" ) ) {
                // A port that is not a number makes parseInt throw NumberFormatException, which
                // main does not catch.
                portNumber = Integer.parseInt( args[ ++i] );
            } else {
                file = new File( args[i] );
            }
        }

        // Host and port have defaults, but database, user, password and the file must all be given,
        // or usage is printed and the process exits with status 1.
        if ( databaseName == null || userName == null || passWord == null || file == null ) {
            System.out.println( "usage: loaddb [-h|--host <name>] [-p|--port <name>]"
                    + " -d|--database <name> -u|--user <name> -w|--password <name> <excel file>" );
            System.exit( 1 );
        }
    }

    /**
     * Registers the PostgreSQL driver by loading its class, then picks a path: with arguments it
     * loads without a window, with none it asks for a file and opens the window. Workbook read
     * errors and a missing driver are only printed, after which main returns.
     */
    public static void main( String[] args ) {
        try {
            Class.forName( "org.postgresql.Driver" );

            if ( args.length != 0 ) {
                parseArgs( args );
                // file is non-null here, because parseArgs exits when no file is given.
                if ( file.exists() ) {
                    Workbook workbook = Workbook.getWorkbook( file );
                    String[] sheets = workbook.getSheetNames();
                    List< String> chosenSheets = new ArrayList< String>();
                    // Leaves out every sheet whose name starts with an upper-case "U"; all others
                    // are loaded.
                    for ( String sheet : sheets )
                        if ( !sheet.startsWith( "U" ) )
                            chosenSheets.add( sheet );
                    loadSheets( workbook, chosenSheets.toArray() );
                    System.exit( 0 );
                } else {
                    System.err.println( "LoadDB: file " + file + " does not exist!" );
                    System.exit( 1 );
                }
            } else {
                JFileChooser fileChooser = new JFileChooser();
                fileChooser.setDialogTitle( "Open the Excel file to load" );
                // Null when nothing has been saved yet; the chooser then opens at its own default
                // location.
                String directory = prefs.get( "currentDirectory", null );
                if ( directory != null ) {
                    fileChooser.setCurrentDirectory( new File( directory ) );
                }
                fileChooser.setMultiSelectionEnabled( false );

                // If the dialog is cancelled, no window opens and main simply returns.
                if ( fileChooser.showOpenDialog( null ) == JFileChooser.APPROVE_OPTION ) {
                    prefs.put( "currentDirectory", fileChooser.getSelectedFile().getPath() );
                    file = fileChooser.getSelectedFile();
                    Workbook workbook = Workbook.getWorkbook( file );
                    // From here the window takes over: main returns, and the Swing thread keeps
                    // the process alive until a load or closing the window ends it.
                    new LoadDB( workbook );
                }
            }
        } catch ( BiffException e ) {
            e.printStackTrace();
        } catch ( IOException e ) {
            e.printStackTrace();
        } catch ( ClassNotFoundException e1 ) {
            e1.printStackTrace();
        }

    }


}
