package examples.monlet;

import com.syrerio.twg.libs.TWGEnvironment;
import com.syrerio.twg.monlet.MonletProviderException;
import com.syrerio.twg.monlet.ScalarDataProbe;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Example plug-in, not part of the product: a scalar data probe that runs and tests name in the
 * node files of a TWGMonletImpl monlet. Its values are computed from the file example-scalar.txt
 * in the agent's data directory, which the run writes: one number per line.
 */
public class ExampleScalarProbe extends ScalarDataProbe {
    private double total;
    private String last = "";

    public void refresh() throws MonletProviderException {
        total = 0;
        try {
            BufferedReader in = new BufferedReader(new FileReader(
                    TWGEnvironment.getDataDirectory() + "/example-scalar.txt"));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.trim().length() == 0) continue;
                total += Double.parseDouble(line.trim());
                last = line.trim();
            }
            in.close();
        } catch (IOException e) {
            throw new MonletProviderException(e.toString());
        } catch (NumberFormatException e) {
            throw new MonletProviderException(e.toString());
        }
    }

    /** the sum of the numbers */
    public Double get_total() {
        return new Double(total);
    }

    /** the last line, as text */
    public String get_last() {
        return last;
    }
}
