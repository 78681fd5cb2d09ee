/*
 * Answers GET on /action/{actionId}/statistic with the counters of one action as XML. It resolves
 * the action's builder from the path id and takes the ActionStatisticMBean from that action's own
 * injector, where ActionModule binds it as a singleton. It then writes counts and last-occurrence
 * times into a single statistic element.
 */
package com.melsatro.bo.webconnect.core.action.web;

import com.melsatro.bo.webconnect.core.action.ActionBuilder;
import com.melsatro.bo.webconnect.core.action.ActionFrameworkImpl;
import com.melsatro.bo.webconnect.core.action.ActionURLPattern;
import com.melsatro.bo.webconnect.core.action.mbean.ActionStatisticMBean;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.rest.Controller;
import com.melsatro.bo.webconnect.core.rest.PathParam;
import com.melsatro.bo.webconnect.core.rest.result.Result;
import com.melsatro.bo.webconnect.core.util.Convert;
import com.melsatro.bo.webconnect.core.xml.XMLBuilder;

/**
 * The action statistic controller
 */
public class ActionStatisticController extends Controller {
    ActionFrameworkImpl actionFramework;
    ActionURLPattern actionURLPattern;

    private String actionId;

    @Override
    public Result get() throws Exception {
        ActionBuilder actionBuilder = actionFramework.actionBuilder(new ActionId(actionId));
        // The bean is fetched from the action's injector rather than this controller's, so the
        // counters shown belong to that action's module.
        ActionStatisticMBean statisticMBean =
                actionBuilder.actionInjector().getInstance(ActionStatisticMBean.class);

        XMLBuilder builder = XMLBuilder.indentedXMLBuilder();
        builder.startElement("statistic");

        // Each timestamp is checked for null first, so an action that never succeeded or failed
        // yields null text instead of a formatting call on null. The getter is called twice, once
        // for the check and once for formatting.
        String lastSuccess = statisticMBean.getLastSuccess() == null ? null :
                Convert.toString(statisticMBean.getLastSuccess(), "MM/dd/yyyy'T'HH:mm:ss");
        String lastFailure = statisticMBean.getLastFailure() == null ? null :
                Convert.toString(statisticMBean.getLastFailure(), "MM/dd/yyyy'T'HH:mm:ss");
        String lastFailureWithoutRetry = statisticMBean.getLastFailureWithoutRetry() == null ? null :
                Convert.toString(statisticMBean.getLastFailureWithoutRetry(), "MM/dd/yyyy'T'HH:mm:ss");

        // Besides total successes and failures, the output gives the failure count without retry
        // and six per-category failure counts, each read straight from the bean and turned into
        // text with String.valueOf.
        builder.textElement("action-id", actionId)
                .textElement("success-count", String.valueOf(statisticMBean.getSuccessCount()))
                .textElement("last-success", lastSuccess)
                .textElement("failure-count", String.valueOf(statisticMBean.getFailureCount()))
                .textElement("last-failure", lastFailure)
                .textElement("failure-without-retry-count", String.valueOf(statisticMBean.getFailureWithoutRetryCount()))
                .textElement("last-failure-without-retry", lastFailureWithoutRetry)
                .textElement("business-processing-failure-count",
                    String.valueOf(statisticMBean.getBusinessProcessingFailureCount()))
                .textElement("external-service-failure-count",
                    String.valueOf(statisticMBean.getExternalServiceFailureCount()))
                .textElement("internal-service-failure-count",
                    String.valueOf(statisticMBean.getInternalServiceFailureCount()))
                .textElement("invalid-request-failure-count",
                    String.valueOf(statisticMBean.getInvalidRequestFailureCount()))
                .textElement("user-authorization-failure-count",
                    String.valueOf(statisticMBean.getUserAuthorizationFailureCount()))
                .textElement("other-failure-count", String.valueOf(statisticMBean.getOtherFailureCount()));
        // Closes statistic, the only top-level element, before the XML is serialised.
        builder.endElement();
        
        return xml(builder.toXML());
    }

    @Inject
    public void setActionId(@PathParam(name = "actionId") String actionId) {
        this.actionId = actionId;
    }

    @Inject
    public void setActionFramework(ActionFrameworkImpl actionFramework) {
        this.actionFramework = actionFramework;
    }

    @Inject
    public void setActionURLPattern(ActionURLPattern actionURLPattern) {
        this.actionURLPattern = actionURLPattern;
    }
}
