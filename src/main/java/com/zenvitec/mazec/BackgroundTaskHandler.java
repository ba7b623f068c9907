/*
 * Runs handwriting recognition and text conversion off the main thread, as a single Handler bound
 * to its own HandlerThread. Callers send messages whose obj is a MessageParam naming an
 * RACContext. handleMessage routes by msg.what: per-context work runs only while that context is
 * active, and codes 11, 21 and 12 run only when it is not. Handlers post results back to the main
 * handler under their own reply codes, reusing the same MessageParam with obj replaced.
 * startHandler must run before getHandler returns anything, and createContext queues activation
 * ahead of any later work for that context.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;
import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.recognizer.HwCharacterCategorizer;
import com.zenvitec.mazec.recognizer.HwRecognitionContext;
import com.zenvitec.mazec.recognizer.HwRecognitionLearningInfo;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.recognizer.HwRecognizer;
import com.zenvitec.mazec.util.MessageHandler;
import com.zenvitec.mazec.util.MessageParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

//----------------------------------------------------------------------------------------------------------------------------------------------------------------
public class BackgroundTaskHandler extends Handler {

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private static BackgroundTaskHandler mInstance;

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private Context mCtx;
	/**
	 * Receives every reply; it is fixed by whichever startHandler call first created the instance.
	 */
	private Handler mMainHandler;
	/**
	 * Kept so quit() can stop the loop and join() can wait on it.
	 */
	private HandlerThread mThread;

	/**
	 * Holds contexts activated with a non-null language so the destroy message can delete them.
	 * Only handler methods touch it, and they all run on the background looper thread.
	 */
	private ArrayList<RACContext> mRACContexts = new ArrayList<RACContext>();

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private BackgroundTaskHandler(Context ctx, HandlerThread thread, Handler mainHandler) {
		// Binding to the thread's looper makes handleMessage run on the background thread.
		// startHandler starts the thread first, so the looper is available here.
		super(thread.getLooper());
		mCtx = ctx;
		mThread = thread;
		mMainHandler = mainHandler;
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	public static synchronized void startHandler(Context ctx, String threadName, Handler mainHandler) {
		// Only the first call builds the thread and handler. Later calls ignore their context,
		// thread name and main handler.
		if (mInstance == null) {
			HandlerThread bgth = new HandlerThread(threadName);
			bgth.start();
			mInstance = new BackgroundTaskHandler(ctx, bgth, mainHandler);
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private static synchronized void quitHandler() {
		if (mInstance != null) {
			// After the looper is stopped the instance is cleared, so getHandler returns null
			// until startHandler runs again.
			mInstance.quit();
			mInstance = null;
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
    public static BackgroundTaskHandler getHandler() {
    	// Not synchronized; returns null before startHandler or after the destroy message has been
    	// handled.
    	return mInstance;
    }
    
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void quit() {
		if (mThread != null) {
			// Stopping the looper drops any messages still queued, so nothing sent after this
			// point is handled.
			mThread.quit();
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	public RACContext createContext(MessageHandler msgHandler, MessageParam.ContextConfig ctxConfig) {

		// The context is returned at once but activated later on the background thread. Messages
		// sent afterwards for it queue behind the activation message and so run after it.
		RACContext context = new RACContext(mCtx);

		// Code 21 goes to handleMessageActivateContext through the inactive-context branch of
		// handleMessage.
		this.sendMessage(this.obtainMessage(21, new MessageParam(context, msgHandler, ctxConfig)));

		return context;
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	public void join() {
		
		if (mThread != null) {
			try {
				// Blocks the caller until the looper thread ends, which happens only after the
				// destroy message has run quitHandler; on interruption it logs and returns early.
				mThread.join();
			} catch(InterruptedException e) {
				Log.d("Mazec", "error: " + e);
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void handleMessageInitHandler(MessageParam param) {
		
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void handleMessageDestroyHandler(MessageParam param) {
		
		// Every context tracked by activation is deleted before the loop stops. A context whose
		// activation was skipped for a null language is never in the list.
		for (RACContext context : mRACContexts) {
			context.delete();
		}
		// Stops the looper from inside its own message, so this is the last message this thread
		// handles.
		quitHandler();
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void handleMessageActivateContext(RACContext context, MessageParam param) {
		
		MessageParam.ContextConfig ctxConfig = (MessageParam.ContextConfig)param.obj;
		// With a null language the context is neither activated nor tracked, and later
		// context-bound messages for it are ignored by handleMessage.
		if (ctxConfig.lang != null) {
			
			RACConfig config = new RACConfig();
			config.setLanguage(ctxConfig.lang);
			config.setRecognitionConfig(ctxConfig.kanjiRecognitionMode, ctxConfig.schoolYear);
			context.activate(config);
			
			mRACContexts.add(context);
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void handleMessageDeactivateContext(RACContext context, MessageParam param) {
		
		// Deleted first, then dropped from the list so the destroy message does not delete it a
		// second time.
		context.delete();
		mRACContexts.remove(context);
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void handleMessageHwSetLang(RACContext context, MessageParam param) {
		context.setLang((String)param.obj);
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void handleMessageHwChangeFilter(RACContext context, MessageParam param) {
		context.changeFilter((Integer)param.obj);
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void handleMessageHwSetCandidateLetterSelection(RACContext context, MessageParam param) {
		// Expects the array as [HwCandidates, selection String].
		Object[] data = (Object[])param.obj;
		if (data != null) {
			HwCandidates cand = (HwCandidates)data[0];
			String selection = (String)data[1];
			HwRecognitionContext hwrctx = context.getHwrContext();
			if (hwrctx != null) {
				hwrctx.setHwCandidateSelection(cand, selection);
			}
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void handleMessageHwSetCandidateBlockSelection(RACContext context, MessageParam param) {
		@SuppressWarnings("unchecked")
		List<HwCandidates> blkLst = (List<HwCandidates>)param.obj;
		if (blkLst != null) {
			HwRecognitionContext hwrctx = context.getHwrContext();
			if (hwrctx != null) {
				hwrctx.setHwBlockSelection(blkLst);
			}
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void handleMessageHwClearCandidateSelections(RACContext context, MessageParam param) {
		HwRecognitionContext hwrctx = context.getHwrContext();
		if (hwrctx != null) {
			hwrctx.clearHwSelection();
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void handleMessageCnvPredict(RACContext context, MessageParam param) {
		
		// Expects the array as [input String, HwRecognitionResult, RACExecContext]. Reply 4 is
		// sent only when the converter returns a non-null result; otherwise the main thread gets
		// nothing.
		Object[] data = (Object[])param.obj;
		if (data != null) {
			String str = (String)data[0];
			HwRecognitionResult hwrRes = (HwRecognitionResult)data[1];
			RACExecContext execContext = (RACExecContext)data[2];
			if (str != null) {
				ConvertEngine converter = context.getConverter();
				RACConfig config = context.getConfig();
				if (converter != null) {
					ConvertResult cnvRes = converter.predict(config, str, hwrRes, execContext);
					if (cnvRes != null) {
						//ついでにこっち側でバージョン文字列を候補に追加
						if (str != null && str.startsWith("?")) {
							// Lowercases with the English locale and strips spaces, so "? Ver ?"
							// becomes "?ver?" and matches the second key.
							String ckey = str.toLowerCase(Locale.ENGLISH).replaceAll("[ ]", "");
							if (ckey.equals("?version?") || ckey.equals("?ver?") ||
									ckey.equals("?\u0432\u0435\u0440\u0441\u0438\u044f?")) {
								try {
									LangResouceManager lanres = LangResouceManager.getInstance(mCtx);
									LangResouceManager.VersionInfo vi = lanres.getVersion(context.getLang());
									// Major 2 and minor 5 give "2.05". If the recognizer also
									// reports a version v, the candidate reads "2.05(v)".
									String verstr = String.format(Locale.US, "%d.%02d", vi.mVerMajor, vi.mVerMinor);
									HwRecognitionContext hwrctx = context.getHwrContext();
									if (hwrctx != null) {
										String verstrHwr = hwrctx.getVersion();
										if (verstrHwr != null) {
											verstr = new StringBuilder(verstr).append("(").append(verstrHwr).append(")").toString();
										}
									}
									
									// The version text becomes an extra candidate keyed by the raw
									// input string.
									MmjiWord mw = new MmjiWord(verstr, str);
									cnvRes.addAditionalCandidate(mw);
								} catch (Exception e) {
									// A failure while building the version candidate is only
									// logged; the prediction result is still sent below.
									Log.w("Mazec", "get version error", e);
								}
							}
						}
						
						// The request object is reused as the reply, so the input array it carried
						// is replaced by the result.
						param.obj = cnvRes;
						mMainHandler.sendMessage(mMainHandler.obtainMessage(4, param));
					}
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void handleMessageCnvConvert(RACContext context, MessageParam param) {

		// Reads the input string from slot 0 and the exec context from slot 2 of the same array
		// layout as predict. Reply 3 is sent only for a non-null result.
		Object[] data = (Object[])param.obj;
		if (data != null) {
			ConvertEngine converter = context.getConverter();
			RACConfig config = context.getConfig();
			String str = (String)data[0];
			RACExecContext racExec = (RACExecContext)data[2];
			if (converter != null) {
				ConvertResult convRes = converter.convert(config, str, racExec);
				if (convRes != null) {
					param.obj = convRes;
					mMainHandler.sendMessage(mMainHandler.obtainMessage(3, param));
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void handleMessageCnvCommitWord(RACContext context, MessageParam param) {
		
		// Expects the array as [MmjiWord, Boolean learn flag].
		Object[] data = (Object[])param.obj;
		MmjiWord mword = (MmjiWord) data[0];
		Boolean doLearn = (Boolean) data[1];
		if (mword != null) {
			ConvertEngine converter = context.getConverter();
			if (converter != null) {
				converter.commit(context.getConfig(), mword, doLearn);
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void handleMessageCnvBreakSequence(RACContext context, MessageParam param) {
		ConvertEngine converter = context.getConverter();
		if (converter != null) {
			converter.breakSequence();
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void handleMessageCnvEnableLearning(RACContext context, MessageParam param) {
		
		Boolean enabled = (Boolean)param.obj;
		if (enabled != null) {
			RACConfig config = context.getConfig();
			if (config != null) {
				config.setConversionLearningEnabled(enabled);
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void handleMessageCnvEnableConversion(RACContext context, MessageParam param) {
		
		Boolean enabled = (Boolean)param.obj;
		if (enabled != null) {
			RACConfig config = context.getConfig();
			if (config != null) {
				config.setConversionEnabled(enabled);
			}
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private volatile boolean mHandlingRecognizeString = false; 
	private void handleMessageHwRecognizeString(RACContext context, MessageParam param) {
		
		// The finally block clears the flag even if recognition throws.
		try {
			mHandlingRecognizeString = true;
			HwRecognitionContext.RecognitionParam hwrParam = (HwRecognitionContext.RecognitionParam)param.obj;
			if (hwrParam != null) {
				HwRecognitionContext hwrctx = context.getHwrContext();
				if (hwrctx != null) {
					HwRecognitionResult hwrres = hwrctx.recognize(hwrParam);
					// A request cancelled while recognition was running is dropped without a
					// reply, even though the work was done.
					if (!param.isCanceled()) {
						if (hwrres != null) {
							// Invoked on the background thread before the result is handed over;
							// the returned list is not used here.
							hwrres.getCandidatesList();
						}
						param.obj = hwrres;
						// Reply 2 carries the result, which may be null.
						mMainHandler.sendMessage(mMainHandler.obtainMessage(2, param));
					}
				}
			}
		} finally {
			mHandlingRecognizeString = false;
		}
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void handleMessageHwClearStrokes(RACContext context, MessageParam param) {
		
		HwRecognitionContext hwrctx = context.getHwrContext();
		if (hwrctx != null) {
			hwrctx.clearStrokes();
		}
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void handleMessageHwSetWordspacingCoef(RACContext context, MessageParam param) {
		Float coef = (Float)param.obj;
		if (coef != null) {
			HwRecognitionContext hwrctx = context.getHwrContext();
			if (hwrctx != null) {
				hwrctx.setWordspacingCoef(coef);
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void handleMessageCnvResetConverter(RACContext context, MessageParam param) {
		ConvertEngine converter = context.getConverter();
		if (converter != null) {
			converter.reset();
		}
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void handleMessageHwLearnSelectedRecogCand(RACContext context, MessageParam param) {
		HwRecognitionContext hwrcontext = context.getHwrContext();
		HwRecognizer hwrecognizer = context.getRecognizer();
		final String deviceTag = (String)param.obj; 
		if ((hwrecognizer != null) && (hwrcontext != null)) {
			hwrecognizer.learnSelectedRecogCand(hwrcontext, deviceTag);
		}
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	private void handleMessageHwClearRecogntionLearning(RACContext context, MessageParam param) {
		HwRecognizer hwrecognizer = context.getRecognizer();
		// Unboxing throws if obj is null; the exception is caught in handleMessage, so no reply is
		// sent.
		final int learning_type = (Integer)param.obj; 
		if (hwrecognizer != null) {
			param.obj = hwrecognizer.resetLearning(learning_type);
		}
		// Reply 265 is sent even without a recognizer, in which case obj still holds the requested
		// learning type.
		this.mMainHandler.sendMessage(this.mMainHandler.obtainMessage(265, param));
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	private void handleMessageHwGetRecognitionLearningCount(RACContext context, MessageParam param) {
		HwRecognizer hwrecognizer = context.getRecognizer();
		if (hwrecognizer != null) {
			// The reply list is ordered [count for type 1, count for type 2]. Without a
			// recognizer, reply 266 carries the original obj.
			final int implicit_count = hwrecognizer.getLearingCount(1);
			final int explicit_count = hwrecognizer.getLearingCount(2);
			List<Integer> result = new ArrayList<Integer>();
			result.add(implicit_count);
			result.add(explicit_count);
			param.obj = result;
		}
		this.mMainHandler.sendMessage(this.mMainHandler.obtainMessage(266, param));
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	private void handleMessageHwLearnCharRecognition(RACContext context, MessageParam param) {
		HwRecognizer hwrecognizer = context.getRecognizer();
		if (hwrecognizer != null) {
			param.obj = hwrecognizer.learnCharacter((HwRecognizer.LearnCharacterParam)param.obj);
		}
		// Reply 267 carries the recognizer's result, or the original parameter when there is no
		// recognizer.
		this.mMainHandler.sendMessage(this.mMainHandler.obtainMessage(267, param));
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	private void handleMessageHwDeleteLearnedEntry(RACContext context, MessageParam param) {
		HwRecognizer hwrecognizer = context.getRecognizer();
		if (hwrecognizer != null) {
			final HwRecognitionLearningInfo rli = (HwRecognitionLearningInfo)param.obj;
			final int result = hwrecognizer.deleteLearnedEntry(rli);
			// Any nonzero return marks the entry with error -1, so the main thread reads success
			// or failure from the entry itself.
			if (0 != result) {
				rli.setError(-1);
			}
			param.obj = rli;
		}
		// Reply 268 is sent whether or not a recognizer exists.
		this.mMainHandler.sendMessage(this.mMainHandler.obtainMessage(268, param));
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	private void handleMessageHwGetRecognitionLearnedEntries(RACContext context, MessageParam param) {
		HwRecognizer hwrecognizer = context.getRecognizer();
		if (hwrecognizer != null) {
			final int learning_type = (Integer)param.obj; 
			final int entry_count = hwrecognizer.getLearingCount(learning_type);
			List<HwRecognitionLearningInfo> result = new ArrayList<HwRecognitionLearningInfo>(entry_count);
			// Entries are fetched by index from 0 to count-1, so the list keeps the recognizer's
			// order; a count of 0 yields an empty list.
			for (int i = 0; i < entry_count; ++i) {
				final HwRecognitionLearningInfo entry = hwrecognizer.getLearnedEntry(learning_type, i);
				result.add(entry);
			}
			param.obj = result;
		}
		this.mMainHandler.sendMessage(this.mMainHandler.obtainMessage(269, param));
	}

	//-------------------------------------------------------------------------------------------------------------------
	private void handleMessageHwGetFilterCharacters(RACContext context, MessageParam param) {
		final Integer filter_type = (Integer)param.obj;
		// Uses the context's language and current config, and replies 270 with the resulting
		// character string.
		String filter_chars = HwCharacterCategorizer.getFilterCharacters(context.getLang(), context.getConfig(), filter_type);
		param.obj = filter_chars;
		this.mMainHandler.sendMessage(this.mMainHandler.obtainMessage(270, param));
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	private void handleMessageHwGetLearnedKanjCharacters(RACContext context, MessageParam param) {
		// A fresh config is used so the context's own recognition settings stay unchanged. Only
		// the school year is taken from the request, with the mode forced to learned-only.
		RACConfig new_conf = new RACConfig();
		MessageParam.ContextConfig ctxConfig = (MessageParam.ContextConfig)param.obj;
		new_conf.setRecognitionConfig(RACConfig.KANJI_RECOGNITION_MODE_ONLY_LEARNED, ctxConfig.schoolYear);
		// Asks the categorizer for filter type 8 under that learned-only config, and replies 271
		// with the string.
		String filtered_kanj_chars = HwCharacterCategorizer.getFilterCharacters(context.getLang(), new_conf, 8);
		param.obj = filtered_kanj_chars;
		this.mMainHandler.sendMessage(this.mMainHandler.obtainMessage(271, param));
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void handleMessage(Message msg) {
		
		MessageParam param = (MessageParam) msg.obj;
		// Cancelled or empty requests are dropped before any routing.
		if (param != null && !param.isCanceled()) {
			
			// Exceptions from any handler are logged and swallowed so the looper thread keeps
			// running; the failed request gets no reply.
			try {
				RACContext racCtx = param.racContext;
				
				// Context-bound codes run only for an active context. Codes 11, 21 and 12 fall to
				// the other branch, so a 12 or 21 sent with an active context is ignored.
				if (racCtx != null && racCtx.isActive()) {
					
					switch (msg.what) {
						case 22:
							handleMessageDeactivateContext(racCtx, param);
							break;
						case 58:
							handleMessageHwSetLang(racCtx, param);
							break;
						case 59:
							handleMessageHwChangeFilter(racCtx, param);
							break;
						case 53:
							handleMessageHwRecognizeString(racCtx, param);
							break;
						case 55:
							handleMessageHwClearStrokes(racCtx, param);
							break;
						case 102:
							handleMessageCnvPredict(racCtx, param);
							break;
						case 104:
							handleMessageCnvConvert(racCtx, param);
							break;
						case 60:
							handleMessageHwSetCandidateLetterSelection(racCtx, param);
							break;
						case 61:
							handleMessageHwSetCandidateBlockSelection(racCtx, param);
							break;
						case 62:
							handleMessageHwClearCandidateSelections(racCtx, param);
							break;
						case 106:
							handleMessageCnvCommitWord(racCtx, param);
							break;
						case 107:
							handleMessageCnvBreakSequence(racCtx, param);
							break;
						case 110:
							handleMessageCnvEnableLearning(racCtx, param);
							break;
						case 111:
							handleMessageCnvEnableConversion(racCtx, param);
							break;
						case 63:
							handleMessageHwSetWordspacingCoef(racCtx, param);
							break;
							
						case 64:
							handleMessageHwLearnSelectedRecogCand(racCtx, param);
							break;
							
						case 109:
							handleMessageCnvResetConverter(racCtx, param);
							break;
							
						case 65:
							handleMessageHwClearRecogntionLearning(racCtx, param);
							break;
							
						case 66:
							handleMessageHwGetRecognitionLearningCount(racCtx, param);
							break;
							
						case 67:
							handleMessageHwLearnCharRecognition(racCtx, param);
							break;
							
						case 68:
							handleMessageHwDeleteLearnedEntry(racCtx, param);
							break;
							
						case 69:
							handleMessageHwGetRecognitionLearnedEntries(racCtx, param);
							break;

						case 70:
							handleMessageHwGetFilterCharacters(racCtx, param);
							break;
							
						case 71:
							handleMessageHwGetLearnedKanjCharacters(racCtx, param);
							break;
							
						default:
							break;
					}
				} else {
					// Reached when the context is null or not yet active. Activation (21) and
					// destroy (12) are handled only here.
					switch (msg.what) {
					case 11:
						handleMessageInitHandler(param);
						break;
					case 21:
						handleMessageActivateContext(racCtx, param);
						break;
					case 12:
						handleMessageDestroyHandler(param);
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
				Log.d("Mazec", "error: " + e);
				e.printStackTrace();
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	public boolean isHandlingRecognizeString() {
		// Safe to poll from another thread because the field is volatile; true only while a
		// recognize message is in progress.
		return mHandlingRecognizeString;
	}
}
