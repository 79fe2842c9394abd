// STAND-IN for the IxsaRex application server (the real server is not available here); see README.
package stub;

/** Stand-in tasks (see IxsaRexStub): XIF resources of an application.
readxif: parameters=Y gives the application's parameters.xif, Data=<path> the file at that path in the
application's folder (also for IxsaRex.loadResource); Loc=Y is accepted, every file is read from the task's application.
*/
public class ResourceTasks {
	static {
		IxsaRexStub.register("readxif", r -> r.read("Y".equals(r.get("parameters")) ? "parameters.xif" : r.get("Data")));
	}
}
