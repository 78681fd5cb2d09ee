/*
 * Walks the interceptor chain for one ControllerProxy. Each proceed call takes the next
 * interceptor from a shared iterator, and once none remain it invokes the controller itself.
 */
package com.melsatro.bo.webconnect.core.rest.intercept;

import com.melsatro.bo.webconnect.core.rest.Controller;
import com.melsatro.bo.webconnect.core.rest.result.Result;

import java.util.Iterator;
import java.util.List;

public class Invocation
{
    final ControllerProxy proxy;
    final Iterator<Interceptor> iterator;

    Invocation(ControllerProxy proxy, List<Interceptor> interceptors)
    {
        this.proxy = proxy;
        this.iterator = interceptors.iterator();
    }

    public Result proceed() throws Exception
    {
        // An interceptor that returns without calling proceed stops the chain, and the controller
        // is never invoked.
        if (iterator.hasNext()) {
            Interceptor interceptor = iterator.next();
            return interceptor.intercept(this);
        } else {
            return proxy.invokeController();
        }
    }

    public Controller getController()
    {
        return proxy.getController();
    }

}
