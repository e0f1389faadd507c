package examples.monlet;

import com.syrerio.twg.libs.TWGEnvironment;
import com.syrerio.twg.monlet.MonletProviderException;
import com.syrerio.twg.monlet.TabularDataProbe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Example plug-in, not part of the product: a tabular data probe whose rows are file paths, named
 * by runs and tests in the node files of the TWGMonletTreeImpl monlet (the row is the browsed
 * path) and of a TWGMonletImpl table (the rows are the paths listed, one per line, in the file
 * example-files.txt in the agent's data directory, which the run writes). Its values are computed
 * from the files themselves.
 */
public class ExampleFileProbe extends TabularDataProbe {

    public Enumeration rowNames() throws MonletProviderException {
        Vector rows = new Vector();
        try {
            BufferedReader in = new BufferedReader(new FileReader(
                    TWGEnvironment.getDataDirectory() + "/example-files.txt"));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.trim().length() != 0) rows.addElement(line.trim());
            }
            in.close();
        } catch (IOException e) {
            throw new MonletProviderException(e.toString());
        }
        return rows.elements();
    }

    /** the length of the file in bytes */
    public Long get_size(String path) {
        return new Long(new File(path).length());
    }

    /** the number of lines of the file, or of entries of a directory */
    public Integer get_lines(String path) throws IOException {
        File file = new File(path);
        if (file.isDirectory()) return new Integer(file.list().length);
        int lines = 0;
        BufferedReader in = new BufferedReader(new FileReader(file));
        while (in.readLine() != null) lines++;
        in.close();
        return new Integer(lines);
    }

    /** the file's name without its folder */
    public String get_name(String path) {
        return new File(path).getName();
    }
}
