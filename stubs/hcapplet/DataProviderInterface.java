// Stand-in for the host applet's interface: the host program is not part of this project and no
// registry serves it. It declares only the four calls the host makes on a data provider.
package hcapplet;

import java.net.URL;

public interface DataProviderInterface {
  int init(URL docBase, URL codeBase, String infoString);

  int publishCellAttributes(String[] attributes);

  int loadCellData(String[] cellData);

  void close();
}
