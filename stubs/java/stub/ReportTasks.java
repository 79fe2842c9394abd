// STAND-IN for the IxsaRex application server (the real server is not available here); see README.
package stub;

import ixsarex.Resource;
import ixsarex.Utils;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.util.Arrays;

/** Stand-in tasks (see IxsaRexStub): the reports of the viewer and the designer.
dl Data=<path>: the file at path from the application's folder dl/ as it is (a report: ../reports/<NAME>.report).
x FnId=2090 App=<app> Data=<folder>/<mask> (the report list, Task=fdev.x): the files of <app>/<folder> that match
the mask, sorted, one entry <name>=d each, the name without its extension.
x FnId=2071 _app=<app> _file=<path> Data0=<text> (saving a report, Task=fdev.x): writes the text into <app>/<path>.
Report data sets and libraries (dx File=../reports/..., x Name=../reports/...) are the data sets of DocTasks.
*/
public class ReportTasks {
	static {
		IxsaRexStub.register("dl", r -> r.read("dl/" + r.get("Data")));
		IxsaRexStub.register("x FnId=2090", ReportTasks::list);
		IxsaRexStub.register("x FnId=2071", ReportTasks::save);
	}

	static String list(IxsaRexStub.Req r) throws Exception {
		String data = r.get("Data");
		int a = data.lastIndexOf('/');
		PathMatcher m = FileSystems.getDefault().getPathMatcher("glob:" + data.substring(a + 1));
		String[] names = file(r, r.get("App"), data.substring(0, a + 1)).list((d, f) -> m.matches(new File(f).toPath()));
		Resource l = new Resource();
		if (names != null) Arrays.sort(names);
		for (int i = 0; names != null && i < names.length; i++)
			l.addChild(names[i].lastIndexOf('.') > 0 ? names[i].substring(0, names[i].lastIndexOf('.')) : names[i], "d", null);
		return l.toString();
	}

	static String save(IxsaRexStub.Req r) throws Exception {
		r.session();
		File f = file(r, r.get("_app"), r.get("_file"));
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), Utils.defStr(r.get("Data0")).getBytes(StandardCharsets.UTF_8));
		return "";
	}

	/** A file of another application
	*/
	static File file(IxsaRexStub.Req r, String app, String path) throws Exception {
		if (app == null || !r.stub.file(app).isDirectory()) throw new Exception("Neznámá aplikace " + app);
		return r.stub.file(app + "/" + path);
	}
}
