/*
 * Binds one seminar id to two pub/sub channels, a seminar channel and a service channel, and acts
 * as an IConnector for both. Incoming messages are routed by their "text" value to the
 * IRemoteCallback sets registered for that command, along with a payload read from a
 * command-specific key. Outgoing commands (start, stop, slide moves, QR and profile display,
 * questions, polls) each build a map and publish it on a new background thread through the
 * IPublisher. That publisher must be given to setPublisher before any send method runs, or the
 * thread fails when it calls getPublisher(). Showcase name, auth token, privacy flag and showcase
 * id are plain fields that those threads read when they run, not when the send method is called.
 */
package com.lordetra.android.presentain.faye;

import android.util.Log;

import com.lordetra.android.presentain.objects.QuestionFae;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SeminarFayeController implements IConnector {

    /**
     * These are the "text" commands onChannelMessage recognizes and the keys to pass to
     * addCallback; MESSAGE_SEMINAR_LOADED has no parsing branch, so its callbacks always receive
     * null.
     */
    public static final String		MESSAGE_PROFILE = "Profile";
    public static final String		MESSAGE_QR_CODE = "QR-code";
    public static final String		MESSAGE_QUESTIONS = "Questions";
    public static final String		MESSAGE_NEXT = "Next";
    public static final String		MESSAGE_PREVIOUS = "Previous";
    public static final String		MESSAGE_SEMINAR_STARTED = "seminar-started";
    public static final String		MESSAGE_SEMINAR_LOADED = "seminar-loaded";

    /**
     * Logging is off by default even though the constructor sets both flags;
     * setLoggingEnabled(true) is needed before any Log.d output, and the flags then select which
     * of the two log points fire.
     */
    private boolean                 mLoggingEnabled = false;
    private int                     mLoggingFlags = 0;

    /**
     * Bit values combined with | in mLoggingFlags; the constructor stores 1 | 2 = 3, so both log
     * points are active once logging is enabled.
     */
    public static final int			LOG_MESSAGES = 1;
    public static final int			LOG_CALLBACKS = 2;



    /**
     * The seminar channel carries start, stop and slide commands; the service channel carries QR,
     * profile, question and poll display messages.
     */
    private String                  mSeminarId;
    private String                  mSeminarChannel;
    private String                  mSeminarServiceChannel;
    private IPublisher              mPublisher;
    /**
     * Maps a command string to the callbacks it fires; being a HashSet, adding the same callback
     * twice for one command registers it once, and the calls run in no fixed order.
     */
    private Map<String, Set<IRemoteCallback>> mCallbacks = new HashMap<String, Set<IRemoteCallback>>();

    private String					mShowcaseName;
    private	String					mAuthToken;
    private boolean					mIsPrivate;
    private String 					mShowcaseId;

    /**
     * Called by showPoll on its background thread with the fetched result id, before the poll-show
     * message is published; callers that touch Android views must switch to the main thread
     * themselves.
     */
    public interface ReceiveResultId {
        void sendResultId(String resultId, String pollId);
    }

    /**
     * Channel names are fixed here and no setter changes them; for example seminarId "42" gives
     * "/seminars/42" and "/seminars_service/42".
     */
    public SeminarFayeController(String seminarId) {
        mSeminarId = seminarId;
        mSeminarChannel = "/seminars/" + seminarId;
        mSeminarServiceChannel = "/seminars_service/" + seminarId;

        mLoggingFlags = LOG_MESSAGES | LOG_CALLBACKS;
    }

    public IPublisher getPublisher() {
        return mPublisher;
    }

    public void setPublisher(IPublisher publisher) {
        mPublisher = publisher;
    }

    /**
     * The set for a command is created lazily on its first registration.
     */
    public void addCallback(String cmd, IRemoteCallback callback) {
        Set<IRemoteCallback> set = mCallbacks.get(cmd);
        if (set == null) {
            set = new HashSet<IRemoteCallback>();
            mCallbacks.put(cmd, set);
        }

        set.add(callback);
    }

    /**
     * Drops every callback for each listed command by removing its whole set from the map.
     */
    public void removeCallbacks(String ... cmds) {
        for (String cmd : cmds) {
            mCallbacks.remove(cmd);
        }
    }

    /**
     * Removing from an unregistered command does nothing; an emptied set stays in the map, so
     * onChannelMessage still takes its callback branch and logs, but calls nothing.
     */
    public void removeCallback(String cmd, IRemoteCallback callback) {
        Set<IRemoteCallback> set = mCallbacks.get(cmd);
        if (set != null) {
            set.remove(callback);
        }
    }

    public void clearCallbacks() {
        mCallbacks.clear();
    }

    public boolean isLoggingEnabled() {
        return mLoggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        mLoggingEnabled = loggingEnabled;
    }

    public int getLoggingFlags() {
        return mLoggingFlags;
    }

    public void setLoggingFlags(int loggingFlags) {
        mLoggingFlags = loggingFlags;
    }

	public String getShowcaseName() {
		return mShowcaseName;
	}

	public void setShowcaseName(String showcaseName) {
		this.mShowcaseName = showcaseName;
	}

	public String getAuthToken() {
		return mAuthToken;
	}

	public void setAuthToken(String authToken) {
		this.mAuthToken = authToken;
	}

	public boolean isPrivate() {
		return mIsPrivate;
	}

	public void setPrivate(boolean isPrivate) {
		this.mIsPrivate = isPrivate;
	}

	public String getShowcaseId() {
		return mShowcaseId;
	}

	public void setShowcaseId(String showcaseId) {
		this.mShowcaseId = showcaseId;
	}

    @Override
    public String[] getChannels() {
        // Seminar channel first, then service channel.
        return new String [] {mSeminarChannel, mSeminarServiceChannel};
    }

    @Override
    public void onChannelMessage(String channel, Map<String, Object> data) {
        // Messages without a "text" key are ignored entirely, with no logging.
        if (data.containsKey("text")) {
            String cmd      = data.get("text").toString();
            Object result   = null;

            if (mLoggingEnabled && (mLoggingFlags & LOG_MESSAGES) != 0) {
                String info = String.format(Locale.getDefault(), "#%d processing  %s - %s", System.identityHashCode(this), channel, data.toString());
                Log.d("SeminarFayerController", info);
            }

            // Looked up before parsing, so a command with no callbacks still has its payload
            // extracted, then discarded.
            Set<IRemoteCallback> callbacks = mCallbacks.get(cmd);

            // Payload key per command: seminar-started reads "showcaseId", QR-code and Profile
            // read "visible", Next and Previous read "value"; any other command leaves result
            // null.
            if (cmd.equals(MESSAGE_SEMINAR_STARTED)) {
            	result = data.get("showcaseId");
            } else if (cmd.equals(MESSAGE_QR_CODE)) {
                result = data.get("visible");
            } else if (cmd.equals(MESSAGE_PROFILE)) {
                result = data.get("visible");
            } else if (cmd.equals(MESSAGE_NEXT)) {
                result = data.get("value");
            } else if (cmd.equals(MESSAGE_PREVIOUS)) {
                result = data.get("value");
            } else if (cmd.equals(MESSAGE_QUESTIONS)) {
                // Only the value "question" builds a QuestionFae from the "question" and
                // "questionId" keys; any other value, such as question-close, leaves result null.
                String message = data.get("value").toString();
                if (message.equals("question")) {
                    QuestionFae question = new QuestionFae();
                    question.setText((String)data.get("question"));
                    question.setId((String)data.get("questionId"));
                    result = question;
                }
            }

            // Every registered callback receives the same result object, which may be null.
            if (callbacks != null) {
                if (mLoggingEnabled && (mLoggingFlags & LOG_CALLBACKS) != 0) {
                    // A null result is printed as "<null>" rather than calling toString on it.
                    String param = result == null ? "<null>" : result.toString();
                    String info = String.format(Locale.getDefault(), "#%d callback  %s - %s", System.identityHashCode(this), cmd, param);
                    Log.d("SeminarFayerController", info);
                }

                for (IRemoteCallback callback : callbacks) {
                    callback.OnMessage(result);
                }
            }
        }
    }

    @Override
    public boolean respondsToChannel(String channel) {
        // Returns false for null and matches only the two channels built in the constructor.
        return channel != null && (channel.equals(mSeminarChannel) || channel.equals(mSeminarServiceChannel));
    }
    
    
    /**
     * On one new thread, sendStartRequest runs first with the showcase name, token and privacy
     * flag, and the "Start" message at value 0 is published only after that call returns.
     */
    public void startSeminar() {
		new Thread(new Runnable() {
			@Override
			public void run() {
	    		getPublisher().sendStartRequest(mSeminarId, mShowcaseName, mAuthToken, mIsPrivate);
	            Map<String, Object> message = new HashMap<String, Object>();
	            message.put("text", "Start");
	            message.put("value", 0);
	            message.put("device", "Android");
	            getPublisher().publish(mSeminarChannel, message);
			}
		}).start();
	}


    /**
     * Sends no start request; the showcase details travel inside the message instead, with
     * privacy_type "0" when private and "1" otherwise, so setPrivate(true) sends "0".
     */
    public void startPresenting() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> message = new HashMap<String, Object>();
                message.put("text", "Start Presenting");
                message.put("value", 0);
                message.put("device", "Android");

                Map<String,Object> showcase = new HashMap<String, Object>();
                showcase.put("name", mShowcaseName);
                showcase.put("privacy_type", mIsPrivate ? "0" : "1");
                showcase.put("id", mShowcaseId);

                message.put("showcase", showcase);
                message.put("seminarId", mSeminarId);
                getPublisher().publish(mSeminarChannel, message);
            }
        }).start();
    }


    /**
     * Publishes a bare "Start" at value 0, without the device tag and without the start request
     * that startSeminar sends.
     */
    public void restartSeminar() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> message = new HashMap<String, Object>();
                message.put("text", "Start");
                message.put("value", 0);
                getPublisher().publish(mSeminarChannel, message);
            }
        }).start();
    }

    /**
     * instruct seminar to start from slide (page) specified
     *
     * @param page page to start from
     */
	public void startAtPosition(final int page) {
		// For example startAtPosition(3) publishes value 2.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> message = new HashMap<String, Object>();
				message.put("text", "Start");

				// the page index is sent zero-based
				message.put("value", page-1);
				message.put("device", "Android");

				getPublisher().publish(mSeminarChannel, message);
			}
		}).start();
    }


    /**
     * instruct server to stop seminar presentation
     */
    public void stopSeminar(final int page) {
    	// Publishes "Stop" first and then calls sendStopRequest on the same thread; the value is
    	// the page as given, so stopSeminar(5) sends 5, while nextSlide(5) would send 4.
    	new Thread(new Runnable() {
    		@Override
    		public void run() {
                Map<String, Object> message = new HashMap<String, Object>();
                message.put("text", "Stop");
                message.put("value", page);
                message.put("_method", "put");
                getPublisher().publish(mSeminarChannel, message);
                getPublisher().sendStopRequest(mSeminarId, mShowcaseName, mAuthToken);
    		} 
		}).start();
    }

    /**
     * instruct the server to go to next slide
     */
    public void nextSlide(final int currentPage) {
    	// The value is the current page minus one, not the target page: nextSlide(4) and
    	// prevSlide(4) both send 3 and differ only in their text.
    	new Thread(new Runnable() {
    		@Override
    		public void run() {
                Map<String, Object> message = new HashMap<String, Object>();
                message.put("text", "Next");
                message.put("value", currentPage - 1);  //value being slide number, but seminar counts this from zero
                getPublisher().publish(mSeminarChannel, message);
    		} 
		}).start();    	
    }

    /**
     * instruct the server to go to previous slide
     */
    public void prevSlide(final int currentPage) {
    	new Thread(new Runnable() {
    		@Override
    		public void run() {
                Map<String, Object> message = new HashMap<String, Object>();
                message.put("text", "Previous");
                message.put("value", currentPage - 1);  //value being slide number, but seminar counts this from zero
                getPublisher().publish(mSeminarChannel, message);
    		} 
		}).start();    
    }

    /**
     * tell the server to show QR code
     */
    public void showQR() {
        // Goes to the service channel with the fixed value "qr-link".
        new Thread(new Runnable() {
            @Override
            public void run() {
                // QR-code
                Map<String, Object> message = new HashMap<String, Object>();
                message.put("text", "QR-code");
                message.put("value", "qr-link");
                getPublisher().publish(mSeminarServiceChannel, message);
            }
        }).start();
    }

    /**
     * tell server to show profile data
     */
    public void showProfile() {
        // Goes to the service channel with the fixed value "profile".
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Profile
                Map<String, Object> message = new HashMap<String, Object>();
                message.put("text", "Profile");
                message.put("value", "profile");
                getPublisher().publish(mSeminarServiceChannel, message);
            }
        }).start();
    }

    /**
     * tell server to show questions
     * @param questionText the question to display
     */
    public void showQuestions(final String questionText){
        // Shows the given text under value "question-show"; hideQuestions sends "question-close"
        // with no question key.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Questions - value = question-show/question-close, question = question_text
                Map<String, Object> message = new HashMap<String, Object>();
                message.put("text", "Questions");
                message.put("value", "question-show");

                message.put("question", questionText);
                getPublisher().publish(mSeminarServiceChannel, message);
            }
        }).start();       
    }

    /**
     * instruct server to hide question display
     */
    public void hideQuestions(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> message = new HashMap<String, Object>();
                message.put("text", "Questions");
                message.put("value", "question-close");
                getPublisher().publish(mSeminarServiceChannel, message);
            }
        }).start();       
    }

    /**
     * instruct server to show poll toolbox
     */
    public void showPoll(final String pollId, final ReceiveResultId receiveResultId){
        // Fetches the result id first, a blocking call made with the showcase id and token, then
        // hands it to receiveResultId, and only then publishes poll-show carrying that id with
        // showChart false.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = getPublisher().getPollResultID(mShowcaseId, pollId, mAuthToken);
                receiveResultId.sendResultId(result, pollId);

                Map<String, Object> message = new HashMap<String, Object>();
                message.put("text", "Polls");
                message.put("value", "poll-show");
                message.put("pollId", pollId);
                message.put("resultId", result);
                message.put("seminarId", mSeminarId);
                message.put("showChart", false);
                getPublisher().publish(mSeminarServiceChannel, message);
            }
        }).start();       
    }

    /**
     * instruct server to show poll chart
     */
    public void showPollChart(final String pollId){
        // Sends "poll-show-results" with showChart true; hidePollChart and showPollResult send the
        // same value with showChart false, so for one pollId those two publish identical messages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> message = new HashMap<String, Object>();
                message.put("text", "Polls");
                message.put("value", "poll-show-results");
                message.put("pollId", pollId);
                message.put("showChart", true);
                getPublisher().publish(mSeminarServiceChannel, message);
            }
        }).start();       
    }

    /**
     * instruct server to hide poll chart
     */
    public void hidePollChart(final String pollId){
        // Identical in content to showPollResult for the same pollId: "poll-show-results" with
        // showChart false.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> message = new HashMap<String, Object>();
                message.put("text", "Polls");
                message.put("value", "poll-show-results");
                message.put("pollId", pollId);
                message.put("showChart", false);
                getPublisher().publish(mSeminarServiceChannel, message);
            }
        }).start();        
    }

    /**
     * instruct server to show poll result
     */
    public void showPollResult(final String pollId){
        // Publishes the same map as hidePollChart for a given pollId.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> message = new HashMap<String, Object>();
                message.put("text", "Polls");
                message.put("value", "poll-show-results");
                message.put("pollId", pollId);
                message.put("showChart", false);
                getPublisher().publish(mSeminarServiceChannel, message);
            }
        }).start();        
    }

    /**
     * instruct server to close poll toolbox
     */
    public void closePoll(){
        // Carries the seminar id but no pollId, so it is not tied to any particular poll.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> message = new HashMap<String, Object>();
                message.put("text", "Polls");
                message.put("value", "poll-close");
                message.put("seminarId", mSeminarId);
                getPublisher().publish(mSeminarServiceChannel, message);
            }
        }).start();       
    }
}
