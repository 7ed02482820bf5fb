// A short example that does the host applet's part: init, publishCellAttributes,
// loadCellData until -1, close. Usage: SampleHost INFO_STRING ATTRIBUTE...
import dataprovider.SampleDataProvider;
import hcapplet.DataProviderInterface;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

public class SampleHost {
  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      System.out.println("usage: SampleHost INFO_STRING ATTRIBUTE...");
      System.out.println("  e.g. SampleHost 'CSV_URL=example/sample.csv|CSV_ENCODING=UTF-8' Name Price");
      return;
    }
    // docBase and codeBase: the current directory, so a relative CSV_URL resolves there
    URL here = new File(System.getProperty("user.dir")).toURI().toURL();
    DataProviderInterface provider = new SampleDataProvider();
    if (provider.init(here, here, args[0]) == -1) {
      System.err.println("SampleHost: init failed for info string '" + args[0] + "'");
      System.exit(1);
    }
    String[] attributes = Arrays.copyOfRange(args, 1, args.length);
    provider.publishCellAttributes(attributes);
    String[] cellData = new String[attributes.length];
    int count;
    while ((count = provider.loadCellData(cellData)) != -1) {
      System.out.println("record: " + count + " cells: " + String.join(" | ", cellData));
      // slots with no matching column are not written, so clear them before the next call
      Arrays.fill(cellData, null);
    }
    provider.close();
  }
}
