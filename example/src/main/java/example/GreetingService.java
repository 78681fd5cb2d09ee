/*
 * A SOAP endpoint with one operation that answers "Hello, " followed by the given name; a null
 * name gives "Hello, null".
 */
package example;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

@WebService(serviceName = "GreetingService", targetNamespace = "http://example/")
public class GreetingService {
    @WebMethod
    public String greet(@WebParam(name = "name") String name) {
        return "Hello, " + name;
    }
}
