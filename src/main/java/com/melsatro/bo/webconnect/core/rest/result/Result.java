package com.melsatro.bo.webconnect.core.rest.result;

import javax.servlet.http.HttpServletResponse;

/**
 * Controller result, define result execution strategy
 */
public interface Result {

    void execute(HttpServletResponse response) throws Exception;
}
