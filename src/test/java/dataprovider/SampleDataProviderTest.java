/*
 * Tests a CSV-reading data provider by driving it through the host's call order: init,
 * publishCellAttributes, loadCellData until it returns -1, then close. Each test writes a file
 * into a temporary folder, points the provider at it with a pipe-separated info string of
 * KEY=value settings, and compares the collected records, each written as the returned count
 * followed by the cells.
 */
package dataprovider;

import static org.junit.Assert.assertEquals;

import hcapplet.DataProviderInterface;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SampleDataProviderTest {
  /**
   * The folder's root also serves as docBase and codeBase, so a relative CSV_URL such as a.csv
   * resolves inside it.
   */
  @Rule public TemporaryFolder dir = new TemporaryFolder();

  /**
   * JUnit makes a new instance of the test class for each test method, so each test starts with a
   * new provider.
   */
  private final DataProviderInterface provider = new SampleDataProvider();

  private File write(String name, String text) throws Exception {
    return write(name, text.getBytes(StandardCharsets.UTF_8));
  }

  private File write(String name, byte[] bytes) throws Exception {
    File file = new File(dir.getRoot(), name);
    try (OutputStream out = new FileOutputStream(file)) {
      out.write(bytes);
    }
    return file;
  }

  private int init(String info) throws Exception {
    URL docBase = dir.getRoot().toURI().toURL();
    return provider.init(docBase, docBase, info);
  }

  // Drives the provider as the host does; each record is the count returned, then the cells.
  private List<String> load(String info, String... attributes) throws Exception {
    assertEquals(0, init(info));
    assertEquals(0, provider.publishCellAttributes(attributes));
    List<String> records = new ArrayList<>();
    String[] cellData = new String[attributes.length];
    int count;
    while ((count = provider.loadCellData(cellData)) != -1) {
      records.add(count + " " + Arrays.toString(cellData));
      // Without this, a slot the provider leaves unwritten would still show the previous record's
      // value.
      Arrays.fill(cellData, null);
    }
    provider.close();
    return records;
  }

  @Test
  public void readsRecordsInTheRequestedColumns() throws Exception {
    write("a.csv", "Name,Price,Qty\nApple,1.20,10\nPear,0.80,3\n");
    // Qty is column 2 and Name is column 0, so the first data row gives [10, Apple], and the count
    // is 2 because both attributes matched.
    assertEquals(Arrays.asList("2 [10, Apple]", "2 [3, Pear]"), load("CSV_URL=a.csv", "Qty", "Name"));
  }

  @Test
  public void cleansHeadersAndScreensABlankOne() throws Exception {
    // The expected result shows that the quotes around "Name" are dropped and that the header
    // Price|USD matches the attribute Price.
    write("h.csv", "\"Name\",Price|USD, ,Qty\na,1,x,2\n");
    // the blank header's column stays screened even for an attribute equal to its marker
    assertEquals(Arrays.asList("3 [2, 1, a, null]"),
        load("CSV_URL=h.csv", "Qty", "Price", "Name", String.valueOf((char) 127)));
    // empty header items at the start and between separators keep the later columns in line
    write("e.csv", ",A,,B\nx,1,y,2\n");
    assertEquals(Arrays.asList("2 [1, 2]"), load("CSV_URL=e.csv", "A", "B"));
  }

  @Test
  public void parsesQuotedTrimmedAndEmptyFields() throws Exception {
    write("r.csv", "A,B,C,D\n"
        + "\"x,y\",\"say \"\"hi\"\"\",  plain  ,\n"
        + "\"two\n\nlines\",\" kept \",,\"\"\n"
        + "\n"
        + "after,blank,line,x\n");
    // The count is 4 even though D is null, so it follows the matched attributes, not the
    // non-empty cells. The row after the blank line is never returned, and the expected text shows
    // that quoted spaces are kept, unquoted ones are trimmed, and empty or "" fields come back
    // null.
    assertEquals(Arrays.asList("4 [x,y, say \"hi\", plain, null]", "4 [two\n\nlines,  kept , null, null]"),
        load("CSV_URL=r.csv", "A", "B", "C", "D"));
  }

  @Test
  public void attributeCountMayDifferFromColumns() throws Exception {
    write("c.csv", "A,B\n1,2\n");
    // Only B matches, so the count is 1 and the Z and Y slots stay null.
    assertEquals(Arrays.asList("1 [2, null, null]"), load("CSV_URL=c.csv", "B", "Z", "Y"));
  }

  @Test
  public void decodesWithCsvEncodingFromAnAbsoluteUrl() throws Exception {
    File file = write("e.csv", "Name\ncaf\u00e9\n".getBytes(StandardCharsets.ISO_8859_1));
    // An absolute file URI is used here instead of a name resolved against docBase.
    String info = "CSV_URL=" + file.toURI() + "|CSV_ENCODING=ISO-8859-1";
    assertEquals(Arrays.asList("1 [caf\u00e9]"), load(info, "Name"));
  }

  @Test
  public void gzipUrlTakesPrecedenceOverCsvUrl() throws Exception {
    write("plain.csv", "Name\nplain\n");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (OutputStream gzip = new GZIPOutputStream(bytes)) {
      gzip.write("Name\nzipped\n".getBytes(StandardCharsets.UTF_8));
    }
    write("z.csv.gz", bytes.toByteArray());
    // Both URLs are given, and the record comes from the gzip file.
    assertEquals(Arrays.asList("1 [zipped]"), load("CSV_URL=plain.csv|CSV_GZIP_URL=z.csv.gz", "Name"));
  }

  @Test
  public void initFailsOnMissingFileUnknownEncodingOrUnclosedHeaderQuote() throws Exception {
    write("ok.csv", "A\n1\n");
    // The header's opening quote is never closed.
    write("q.csv", "\"A,B\n1,2\n");
    assertEquals(-1, init("CSV_URL=missing.csv"));
    assertEquals(-1, init("CSV_URL=q.csv"));
    assertEquals(-1, init("CSV_URL=ok.csv|CSV_ENCODING=NO-SUCH-ENCODING"));
  }

  @Test
  public void loadCellDataReturnsMinusOneAfterClose() throws Exception {
    write("a.csv", "A\n1\n2\n");
    assertEquals(0, init("CSV_URL=a.csv"));
    provider.publishCellAttributes(new String[] {"A"});
    String[] cellData = new String[1];
    assertEquals(1, provider.loadCellData(cellData));
    provider.close();
    // After close, no further records are returned even though the file still has row 2.
    assertEquals(-1, provider.loadCellData(cellData));
  }
}
