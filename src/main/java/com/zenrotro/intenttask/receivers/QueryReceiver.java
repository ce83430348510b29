package com.zenrotro.intenttask.receivers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zenrotro.intenttask.core.IntentTask;

import java.util.ArrayList;
import java.util.Locale;

import intenttask.Operation;
import intenttask.PluginIntentChecker;

import locale.LocaleIntents;

import receiver.ConditionReceiverBase;

/**
 * This is the "query" receiver, used by Locale to decide if a condition is satisfied.
 */
public final class QueryReceiver extends ConditionReceiverBase {

	/**
	 * Result codes reported back to the host through setResultCode; every exit path of onReceive
	 * sets one of these two.
	 */
	private static final int RESULT_CONDITION_SATISFIED = 16;
	private static final int RESULT_CONDITION_UNSATISFIED = 17;

	/**
	 * Bundle key for the MIME type
	 */
	private static final String EXTRA_TYPE = "%itmime";

	/**
	 * Bundle key for the command
	 */
	private static final String EXTRA_CMD = "%itcmd";

	/**
	 * Bundle key for the text
	 */
	private static final String EXTRA_TEXT = "%ittext";

	/**
	 * Bundle key for the URIs
	 */
	private static final String EXTRA_DATA = "%itdata";

	/**
	 * Bundle key for the subject
	 */
	private static final String EXTRA_SUBJECT = "%itsubject";

	/**
	 * Bundle key for the text processor command
	 */
	private static final String EXTRA_PROCESSOR = "%itprocessor";

	/**
	 * Bundle key for the sender
	 */
	private static final String EXTRA_SENDER = "%itsender";

	/**
	 * Bundle key for the readonly flag
	 */
	private static final String EXTRA_READONLY = "%itreadonly";

	/**
	 * Bundle key for the package name
	 */
	private static final String EXTRA_PACKAGE = "%itapppkg";

	/**
	 * Bundle key for the app name
	 */
	private static final String EXTRA_APP_NAME = "%itappname";

	/**
	 * Create a QueryReceiver
	 */
    @SuppressWarnings("unused")
	public QueryReceiver() {
		// Passes false to the base receiver; its meaning is defined in ConditionReceiverBase.
		super(false);
	}

	/**
	 * Returns the package name for android-app URIs, otherwise the whole URI.
	 * @param sender sender URI, may be null
	 * @return the sender key or null
	 */
	private static String getSenderKey(Uri sender) {
		// A null sender yields a null key, so a sender filter can never match an intent without a
		// sender.
		if(sender == null) return null;
		// For an "android-app" URI only the authority is compared, so any path after the package
		// name is ignored.
		if ("android-app".equals(sender.getScheme())) {
			return sender.getAuthority();
		}
		else return sender.toString();
	}

	/**
	 * Apply filters to input data
	 * @param bundle plugin bundle
	 * @param text input text
	 * @param subject subject
	 * @param uris uris
	 * @param cmd input command
	 * @param sender sender
	 * @return a result code
	 */
	private int matchFilters(Bundle bundle, String text, String subject,
							 ArrayList<Uri> uris, String cmd, Uri sender) {
		// A null filter means that criterion is not checked; all present filters must pass for the
		// condition to be satisfied.
		String filter_cmd = bundle.getString("com.zenrotro.intenttask.extra.CMD_FILTER");
		String filter_text = bundle.getString("com.zenrotro.intenttask.extra.TEXT_FILTER");
		String filter_subject = bundle.getString("com.zenrotro.intenttask.extra.SUBJECT_FILTER");
		String filter_file = bundle.getString("com.zenrotro.intenttask.extra.FILE_FILTER");
		String filter_sender = bundle.getString("com.zenrotro.intenttask.extra.SENDER");

		// check the conditions
		// if the sender is set, the same sender (as the one stored in the bundle) must have sent the intent
		if (filter_cmd != null && !filter_cmd.equals(cmd))
			return RESULT_CONDITION_UNSATISFIED;
		// The stored filter is compared against getSenderKey, so it must hold a bare package name
		// for android-app senders and the full URI string otherwise.
		if (filter_sender != null && (sender == null || !filter_sender.equals(getSenderKey(sender))))
			return RESULT_CONDITION_UNSATISFIED;
		if(filter_text != null) {
			// A text filter with no incoming text fails, even if the filter is an empty string.
			if(text == null) return RESULT_CONDITION_UNSATISFIED;
			boolean matchCase = bundle.getBoolean("com.zenrotro.intenttask.extra.TEXT_CASE");
			boolean regEx = bundle.getBoolean("com.zenrotro.intenttask.extra.TEXT_REGEX");
			boolean exact = bundle.getBoolean("com.zenrotro.intenttask.extra.TEXT_EXACT");

			// Regex takes precedence over the exact and case flags; String.matches needs the whole
			// text to match, and an invalid pattern throws PatternSyntaxException out of
			// onReceive.
			if(regEx) {
				if (!text.matches(filter_text)) return RESULT_CONDITION_UNSATISFIED;
			}
			else if (exact) {
				if (matchCase) {
					if (!text.equals(filter_text)) return RESULT_CONDITION_UNSATISFIED;
				}
				else if (!text.equalsIgnoreCase(filter_text)) return RESULT_CONDITION_UNSATISFIED;
			}
			else if (matchCase) {
				if(!text.contains(filter_text)) return RESULT_CONDITION_UNSATISFIED;
			}
			else if(!text.toLowerCase().contains(filter_text.toLowerCase())) return RESULT_CONDITION_UNSATISFIED;
		}
		if(filter_subject != null) {
			// Same rules as the text filter, read from the SUBJECT_* flags.
			if(subject == null) return RESULT_CONDITION_UNSATISFIED;
			boolean matchCase = bundle.getBoolean("com.zenrotro.intenttask.extra.SUBJECT_CASE");
			boolean regEx = bundle.getBoolean("com.zenrotro.intenttask.extra.SUBJECT_REGEX");
			boolean exact = bundle.getBoolean("com.zenrotro.intenttask.extra.SUBJECT_EXACT");

			if(regEx) {
				if (!subject.matches(filter_subject)) return RESULT_CONDITION_UNSATISFIED;
			}
			else if (exact) {
				if (matchCase) {
					if (!subject.equals(filter_subject)) return RESULT_CONDITION_UNSATISFIED;
				}
				else if (!subject.equalsIgnoreCase(filter_subject)) return RESULT_CONDITION_UNSATISFIED;
			}
			else if (matchCase) {
				if(!subject.contains(filter_subject)) return RESULT_CONDITION_UNSATISFIED;
			}
			else if(!subject.toLowerCase().contains(filter_subject.toLowerCase())) return RESULT_CONDITION_UNSATISFIED;
		}
		if(filter_file != null) {
			// A file filter with no URIs fails outright.
			if(uris == null || uris.size() == 0)
				return RESULT_CONDITION_UNSATISFIED;

			boolean matchCase = bundle.getBoolean("com.zenrotro.intenttask.extra.FILE_CASE");
			boolean regEx = bundle.getBoolean("com.zenrotro.intenttask.extra.FILE_REGEX");
			boolean exact = bundle.getBoolean("com.zenrotro.intenttask.extra.FILE_EXACT");

			// only file URIs are matched
			boolean matchFound = false;
			for(Uri uri : uris) {
				// Non-file URIs, such as content URIs, are skipped and can never satisfy the file
				// filter.
				if(!"file".equals(uri.getScheme()))
					continue;
				if(regEx) {
					if (uri.toString().matches(filter_file)) {
						matchFound = true;
						break;
					}
				}
				else if(exact) {
					if(matchCase) {
						if(uri.toString().equals(filter_file)) {
							matchFound = true;
							break;
						}
					}
					else if(uri.toString().equalsIgnoreCase(filter_file)) {
						matchFound = true;
						break;
					}
				}
				else if(matchCase) {
					if(uri.toString().contains(filter_file)) {
						matchFound = true;
						break;
					}
				}
				else if(uri.toString().toLowerCase().contains(filter_file.toLowerCase())) {
					matchFound = true;
					break;
				}
			}

			if(!matchFound) return RESULT_CONDITION_UNSATISFIED;
		}

		return RESULT_CONDITION_SATISFIED;
	}

	/**
	 * @see ConditionReceiverBase#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Sanity check that the host is querying us
		if (! "com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent.getAction())) {
			Log.e("IntentTask", String.format(Locale.US, "Received unexpected Intent action %s", intent.getAction())); //$NON-NLS-1$
			setResultCode(RESULT_CONDITION_UNSATISFIED);
			return;
		}

		// Extras are scrubbed before any bundle is read from the intent.
		PluginIntentChecker.checkIntent(intent);
			
		/*
		 * The condition's settings bundle
		 */
		final Bundle bundle = 	intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		PluginIntentChecker.checkBundle(bundle);
		int result = RESULT_CONDITION_UNSATISFIED;
		ArrayList<Uri> uris = null;

		String text = null;
		String subject = null;
		String cmd = null;
		String type = null;
		Uri sender = null;
		boolean readonly = false;

		// the pass-through data of the event that requested this query, if any
		boolean hasEventData = false;
		// The received-intent data travels in a separate bundle; it is only present when the query
		// was triggered by an event, so hasEventData gates the event operations below.
		if(LocaleIntents.IntentBundler.containsBundle(intent.getExtras())) {
			Bundle eventData = LocaleIntents.IntentBundler.getBundle(intent);
			if(eventData != null) {
				PluginIntentChecker.checkBundle(eventData);
				text = eventData.getString("com.zenrotro.intenttask.extra.TEXT");
				subject = eventData.getString("com.zenrotro.intenttask.extra.SUBJECT");
				uris = eventData.getParcelableArrayList("com.zenrotro.intenttask.extra.URIS");
				cmd = eventData.getString("com.zenrotro.intenttask.extra.CMD");
				readonly = eventData.getBoolean("com.zenrotro.intenttask.extra.READONLY", false);
				type = eventData.getString("com.zenrotro.intenttask.extra.MIME");
				sender = eventData.getParcelable("com.zenrotro.intenttask.extra.SENDER");
				hasEventData = true;
			}
		}
			
		// Validation happens after the event data is read but before the operation index is used,
		// so an invalid bundle always reports unsatisfied.
		if (! isBundleValid(bundle)) {
			setResultCode(RESULT_CONDITION_UNSATISFIED);
			return;
		}

		// The stored int indexes Operation.values(), so reordering the enum constants changes the
		// meaning of saved conditions.
		Operation op = Operation.values()[bundle.getInt("com.zenrotro.intenttask.extra.OPERATION")];

		// check conditions according to the operation
		switch (op) {
			case QUERY_APP_FOREGROUND:
				// Both values are whatever the monitor service last stored; either may be null
				// before the first poll.
				String pkg = IntentTask.getInstance(context.getApplicationContext()).getForegroundPackage();
				String name = IntentTask.getInstance(context.getApplicationContext()).getForegroundAppName();
					ArrayList<String> apps =
							bundle.getStringArrayList("com.zenrotro.intenttask.extra.APPS");
					if(apps == null) {
						setResultCode(RESULT_CONDITION_UNSATISFIED);
						return;
					}
					for(String app : apps) {
						// Only an exact package name match counts; a null pkg matches nothing.
						if(app.equals(pkg)) {
							if(LocaleIntents.Host.supportsVariables(intent.getExtras())) {
								Bundle resultBundle = new Bundle();
								// The app name is omitted when empty, which happens when its label
								// lookup failed.
								if(!TextUtils.isEmpty(name))
									resultBundle.putString(EXTRA_APP_NAME, name);
								resultBundle.putString(EXTRA_PACKAGE, pkg);

								// Variables are returned only when the host reports variable
								// support.
								Bundle resultExtras = getResultExtras(true);
								LocaleIntents.addVariables(resultExtras, resultBundle);
							}
							setResultCode(RESULT_CONDITION_SATISFIED);
							return;
						}
					}
					setResultCode(RESULT_CONDITION_UNSATISFIED);

				break;

			case RECEIVED_INTENT:
				if(!hasEventData) {
					setResultCode(RESULT_CONDITION_UNSATISFIED);
					return;
				}

				// Variables are added only on a match, so a failed query returns no variables.
				result = matchFilters(bundle, text, subject, uris, cmd, sender);
				if(result == RESULT_CONDITION_SATISFIED && LocaleIntents.Host.supportsVariables(intent.getExtras())) {
					Bundle resultBundle = new Bundle();

					if(type != null)
						resultBundle.putString(EXTRA_TYPE, type);
					if(cmd != null)
						resultBundle.putString(EXTRA_CMD, cmd);
					if(text != null)
						resultBundle.putString(EXTRA_TEXT, text);
					if(subject != null)
						resultBundle.putString(EXTRA_SUBJECT, subject);
					// The sender variable uses the same key form as the sender filter.
					if(sender != null)
						resultBundle.putString(EXTRA_SENDER, getSenderKey(sender));

					if(uris != null && uris.size() > 0) {
						ArrayList<String> uri_strings = new ArrayList<String>();
						for(Uri uri : uris)
							uri_strings.add(uri.toString());
						if(uri_strings.size() > 0)
							resultBundle.putStringArrayList(EXTRA_DATA, uri_strings);
					}

					Bundle resultExtras = getResultExtras(true);
					LocaleIntents.addVariables(resultExtras, resultBundle);
				}
				setResultCode(result);

				break;

			case PROCESS_TEXT_EVENT:
				if(!hasEventData) {
					setResultCode(RESULT_CONDITION_UNSATISFIED);
					return;
				}

				String processor = bundle.getString("com.zenrotro.intenttask.extra.PROCESSOR");
				// A null processor filter accepts any command; a mismatch reports unsatisfied
				// without adding variables.
				if(processor != null && !processor.equals(cmd)) {
					setResultCode(RESULT_CONDITION_UNSATISFIED);
					break;
				}

				if(LocaleIntents.Host.supportsVariables(intent.getExtras())) {
					Bundle resultBundle = new Bundle();
					if(cmd != null)
						resultBundle.putString(EXTRA_PROCESSOR, cmd);
					if(text != null)
						resultBundle.putString(EXTRA_TEXT, text);
					// Always set, as the string "true" or "false", unlike the optional text and
					// processor values.
					resultBundle.putString(EXTRA_READONLY, Boolean.toString(readonly));

					Bundle resultExtras = getResultExtras(true);
					LocaleIntents.addVariables(resultExtras, resultBundle);
				}
				setResultCode(RESULT_CONDITION_SATISFIED);
				break;

			default:
				setResultCode(RESULT_CONDITION_UNSATISFIED);
				break;
		}
	}
}
