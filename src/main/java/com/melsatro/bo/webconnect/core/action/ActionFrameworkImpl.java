/*
 * Runs registered actions by id: synchronously on the caller's thread, asynchronously on a cached
 * thread pool, or later through the external scheduler over HTTP. The action table is built once,
 * in the PostConstruct initialize, from ActionFrameworkInitializer, and is wrapped read-only, so
 * every lookup depends on initialize having run after the setters were injected. Each run puts the
 * execution mode into the context, asks the action's ActionBuilder for a proxy using the context's
 * text values as request overrides, and passes the same context to the proxy's execute.
 */
package com.melsatro.bo.webconnect.core.action;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.platform.AppName;
import com.melsatro.bo.webconnect.core.property.PropertyContext;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;

public class ActionFrameworkImpl implements ActionFramework {

	
	//任务初始器，加载各个Module里面的Action配置信息
	private ActionFrameworkInitializer actionFrameworkInitializer;
	
	//所有actionBuilders，用于保存所有的Action。一个Action就是一个actionBuilder
	Map<ActionId, ActionBuilder> actionBuilders;

	/**
	 * The cached pool creates threads as needed and reuses idle ones.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();

	private Logger logger;

	private SchedulerClient schedulerClient;
	
	private AppName appName;

	/**
	 * Runs once after injection. The initializer reference is then cleared so it can be collected,
	 * which means a second call would throw NullPointerException.
	 */
	@PostConstruct
	public void initialize() {
		// 初始化所有Action
		actionBuilders = Collections.unmodifiableMap(actionFrameworkInitializer.initialize());
		// GC
		actionFrameworkInitializer = null;
	}

	@Override
	public void execute(ActionId actionId, PropertyContext context) throws Exception {

		logger.log(ActionFrameworkImpl.class,
				String.format("execute action, actionId=%s", actionId));

		// The mode is set before the proxy runs, so interceptors reading CONTEXT_EXECUTE_MODE see
		// SYNC.
		context.put(ActionConstants.CONTEXT_EXECUTE_MODE, ExecuteMode.SYNC);
		// 获取builder，生成proxy
		ActionProxy proxy = actionBuilder(actionId).createAction(context.getTextValues());
		// 事件触发
		proxy.execute(context);
	}
	/**
	 * 通过scheduler稍后执行
	 */
	@Override
	public void executeLater(ActionId actionId, Date scheduledTime, PropertyContext context) {
		// An unknown id fails here, on the caller's thread, instead of being sent to the
		// scheduler.
		if (!isActionRegistered(actionId)) {
			throw new IllegalArgumentException("can not find action, actionId=" + actionId);
		}

		schedulerClient.triggerActionOnceLater(actionId, scheduledTime, context);

	}

	@Override
	public void executeAsync(final ActionId actionId, final PropertyContext context) {

		logger.log(ActionFrameworkImpl.class,
				String.format("execute action async, actionId=%s", actionId));

		// The same context object is later handed to the pool thread.
		context.put(ActionConstants.CONTEXT_EXECUTE_MODE, ExecuteMode.ASYNC);

		// The proxy is built before submitting, so an unknown actionId throws to the caller rather
		// than inside the pool.
		final ActionProxy proxy = actionBuilder(actionId).createAction(context.getTextValues());

		Runnable command = new Runnable() {

			@Override
			public void run() {
				try {
					/**
					 * proxy.execute执行，一个是执行actionProxy的的拦截器，一个是执行真正的消息处理程序
					 */
					proxy.execute(context);
				} catch (Exception e) {
					// A failure on the pool thread cannot reach the caller, so it is only logged
					// with the app name and action id.
					logger.log(ActionFrameworkImpl.class, "failed execute action, appName="
							+ appName + ", actionId=" + actionId, e);
				}
			}
		};		
		threadPool.execute(command);
	}

	@Override
	public boolean isActionRegistered(ActionId actionId) {
		// Fails with NullPointerException if called before initialize.
		return actionBuilders.containsKey(actionId);
	}

	public Iterable<ActionBuilder> actionBuilders() {
		return actionBuilders.values();
	}

	/**
	 * The only lookup the execute paths use; an unregistered id becomes an
	 * IllegalArgumentException.
	 */
	public ActionBuilder actionBuilder(ActionId actionId) {
		ActionBuilder actionBuilder = actionBuilders.get(actionId);

		if (actionBuilder == null) {
			throw new IllegalArgumentException("can not find action, actionId=" + actionId);
		}
		return actionBuilder;
	}

	@Inject
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	@Inject
	public void setSchedulerClient(SchedulerClient schedulerClient) {
		this.schedulerClient = schedulerClient;
	}

	@Inject
	public void setActionFrameworkInitializer(
			ActionFrameworkInitializer actionFrameworkInitializer) {
		this.actionFrameworkInitializer = actionFrameworkInitializer;
	}

	@Inject
	public void setAppName(AppName appName) {
		this.appName = appName;
	}
}
