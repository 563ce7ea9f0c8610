/*
 * Builds one Jetifier processor from the bundled default configuration and runs it once, over a
 * single input file, writing the result to a second path.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.*;
import java.io.File;
import java.util.Set;

/** Converts an androidx artifact back to the support-library names the app's code uses: Dejetify IN OUT. */
public class Dejetify {
    public static void main(String[] args) {
        Processor processor = Processor.Companion.createProcessor3(
                ConfigParser.INSTANCE.loadDefaultConfig(), true, false, true, false, true, null);
        // args[0] is read and args[1] is written.
        processor.transform2(Set.of(new FileMapping(new File(args[0]), new File(args[1]))), false, false);
    }
}
