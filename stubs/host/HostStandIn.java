/*
 * Stand-in for the host application, which is not rebuilt here. It loads FTPeekPlugin through the
 * kit as the host does, prints the registered functions with their prototypes, then reads one
 * call a line from standard input, written FTPeek_Name(arg1 ; arg2 ; ...) with an empty argument
 * for an omitted value, and prints each call with its result. A container argument is given as a
 * local file's path, whose bytes and name fill it.
 */
package host;

import com.nortetix.fmkit.RegisterablePlugin;
import com.nortetix.fmkit.StaticFunction;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.ftpeek.FTPeekPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class HostStandIn
{
	public static void main(String[] args) throws IOException
	{
		RegisterablePlugin plugin = new FTPeekPlugin();
		Map<String, StaticFunction> functions = new HashMap<String, StaticFunction>();
		for (StaticFunction function : plugin.getFunctions())
		{
			functions.put(function.getName(), function);
			System.out.println(function.getName() + "( " + function.getPrototype() + " )" + (function.isGuiFunction() ? "  [GUI]" : ""));
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
		{
			line = line.trim();
			if (line.length() == 0)
				continue;
			int open = line.indexOf('(');
			int close = line.lastIndexOf(')');
			String name = open == -1 ? line : line.substring(0, open).trim();
			String argumentText = open == -1 ? "" : line.substring(open + 1, close > open ? close : line.length());
			String[] arguments = argumentText.trim().length() == 0 ? new String[0] : argumentText.split(";", -1);
			StaticFunction function = functions.get(name);

			FMType[] values = new FMType[arguments.length];
			try
			{
				for (int i = 0; i < arguments.length; i++)
				{
					String argument = arguments[i].trim();
					boolean container = function != null && i < function.getParameterTypes().length
							&& function.getParameterTypes()[i] == FMData.class;
					if (argument.length() > 0)
						values[i] = container ? FMBinary.fmBinaryForFile(new File(argument)) : new FMText(argument);
				}
			}
			catch (IOException e)
			{
				System.out.println(line + "\n  (host) could not read the container's file: " + e.getMessage());
				continue;
			}
			System.out.println(line + "\n  " + plugin.callFunction(name, values).toString().replaceAll("\r\n?|\n", "\n  "));
		}
	}
}
