/*
 * Sends the marker-based play-list request through the Mtop SDK and reports the result to a
 * listener the caller supplies. Callers share one instance from getInstance, and init must run on
 * it before any request, because init creates the Mtop client that asyncRequest uses. getPlayList
 * wraps a markerId in the book-content request object and passes it to asyncRequest. asyncRequest
 * builds a POST call and registers a finish listener that turns the SDK response into onSuccess
 * with the data JSON or onFailure with the return message.
 */
package com.alibaba.ailabs.ar.mtop;

import android.content.Context;

import com.alibaba.ailabs.ar.mtop.bookContent.MtopAlibabaAilabsShennongBookContentRequest;
import com.alibaba.ailabs.ar.utils.ArLog;

import java.lang.ref.WeakReference;

import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.common.ApiID;
import mtopsdk.mtop.common.MtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.EnvModeEnum;
import mtopsdk.mtop.domain.IMTOPDataObject;
import mtopsdk.mtop.domain.MethodEnum;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.mtop.intf.MtopBuilder;

import org.json.JSONObject;

public class MtopCommonHelper {
	private static final String TAG = "MtopCommonHelper";

	protected static MtopCommonHelper mInstance = null;

	private Mtop mtop;
	private String env; // test, prepare, online

	/**
	 * The instance is created lazily on the first call, and every later call returns that same
	 * object.
	 */
	public static MtopCommonHelper getInstance() {
		if (mInstance == null) {
			synchronized (MtopCommonHelper.class) {
				if (mInstance == null) {
					mInstance = new MtopCommonHelper();
				}
			}
		}
		return mInstance;
	}


	/**
	 * Until this runs, mtop is null, so calling getPlayList first throws a NullPointerException
	 * inside asyncRequest.
	 */
	public void init(WeakReference<Context> activityWeakReference, String environment) {
		this.env = environment;
		mtop = Mtop.instance("test", activityWeakReference.get(), "accs_demo");
		// The comparisons ignore case, so "ONLINE" also matches, while null or any other string
		// makes no mode switch at all.
		if ("online".equalsIgnoreCase(environment)) {
			mtop.switchEnvMode(EnvModeEnum.ONLINE);
		} else if ("test".equalsIgnoreCase(environment)) {
			mtop.switchEnvMode(EnvModeEnum.PREPARE);
		} else if ("prepare".equalsIgnoreCase(environment)) {
			mtop.switchEnvMode(EnvModeEnum.PREPARE);
		}
		// Turns on the SDK's own logging at debug level for every later call.
		TBSdkLog.setTLogEnabled(true);
		TBSdkLog.setPrintLog(true);
		TBSdkLog.setLogEnable(TBSdkLog.LogEnable.DebugEnable);
	}

	/************************************************************************************
	 *                                      playList 功能               start               *
	 *************************************************************************************/

	private IMTOPDataObject getPlayListDO(String markerId) {
		MtopAlibabaAilabsShennongBookContentRequest mtopRequest = new MtopAlibabaAilabsShennongBookContentRequest();
		mtopRequest.markerId = markerId;
		return mtopRequest;
	}

	/**
	 * The ApiID is discarded, so the caller can only learn the outcome through the listener.
	 */
	public void getPlayList(String markerId, final OnComResponseListener onComResponseListener) {
		asyncRequest(getPlayListDO(markerId), onComResponseListener);
	}


	/**
	 * At most one of these methods fires per request, and neither fires when the SDK delivers no
	 * response object.
	 */
	public interface OnComResponseListener {
		void onSuccess(JSONObject jsonObject);

		void onFailure(String errMsg);
	}


	/************************************************************************************
	 *                                      playList 功能                 end              *
	 *************************************************************************************/


	/************************************************************************************
	 *                                      公共服务               start               *
	 *************************************************************************************/
	private ApiID asyncRequest(IMTOPDataObject mtopRequest, final OnComResponseListener listener) {
		// The request is configured fully before it is sent: with WUA, as POST, and with its
		// finish listener.
		MtopBuilder mtopBuilder = mtop.build(mtopRequest, "accs_demo");
		mtopBuilder.useWua();
		mtopBuilder.reqMethod(MethodEnum.POST);
		mtopBuilder.addListener(new MtopCallback.MtopFinishListener() {
			@Override
			public void onFinished(MtopFinishEvent finishEvent, Object object) {
				MtopResponse mtopResponse = finishEvent.getMtopResponse();
				// A null response is dropped without any callback, so callers should not depend on
				// always hearing back.
				if (mtopResponse != null) {
					// The catch also covers exceptions thrown by the listener itself, which are
					// printed and do not reach the SDK.
					try {
						if (mtopResponse.isApiSuccess()) {
							JSONObject json = mtopResponse.getDataJsonObject();
							// The listener may be null; the response is then only logged.
							if (listener != null) {
								listener.onSuccess(json);
							}
							ArLog.d(TAG, "[Async Response] " + json);
						} else {
							if (listener != null) {
								listener.onFailure(mtopResponse.getRetMsg());
							}
							ArLog.e(TAG, "AsyncRequestApi[" + mtopResponse.getApi() + "] errorCode: " + mtopResponse.getRetCode() + ", errorMsg: " + mtopResponse.getRetMsg());
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		});

		// Returns as soon as the call is queued, and the listener runs later when the SDK
		// finishes.
		return mtopBuilder.asyncRequest();
	}

}
