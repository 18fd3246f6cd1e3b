// Example host: plays the bank page for the zttest applet. It creates zttest and calls init(), as
// the page's browser does, then reads the page script's calls from standard input, one a line,
// such as OpenPort("0"), calls the public zttest method of that name with those String arguments
// and prints what it returns. It ends when the input ends.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ztpage {
	public static void main(String[] args) throws Exception {
		// A page's browser always has a display, and Applet refuses a headless JVM.
		System.setProperty("java.awt.headless", "false");
		zttest page = new zttest();
		page.init();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			Matcher call = Pattern.compile("\\s*(\\w+)\\s*\\((.*)\\)\\s*;?\\s*").matcher(line);
			if (!call.matches())
				continue;
			ArrayList<String> values = new ArrayList<String>();
			Matcher value = Pattern.compile("\"([^\"]*)\"").matcher(call.group(2));
			while (value.find())
				values.add(value.group(1));
			for (Method m : zttest.class.getMethods())
				if (m.getName().equals(call.group(1)) && m.getParameterCount() == values.size())
					try {
						System.out.println(m.invoke(page, values.toArray()));
					} catch (InvocationTargetException e) {
						System.out.println(e.getCause());
					}
		}
		System.exit(0);
	}
}
