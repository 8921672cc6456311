// Rewrites an AAR built for the old support library to androidx names (run by android-res.sh):
//   java -cp <jetifier-processor class path> tools/Jetify.java in.aar out.aar
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.Set;
public class Jetify {
  public static void main(String[] a) {
    Processor p = Processor.Companion.createProcessor3(
        ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
    p.transform(Set.of(new FileMapping(new File(a[0]), new File(a[1]))), false);
  }
}
