/*
 * Keeps, in one shared instance, which call functions (integer ids) the voice screen, the video
 * screen and the tablet call-control bar can show, and which of them fit on screen or go to an
 * overflow menu. The constructor uses the transfer and conference settings to fix which ids each
 * screen may ever hold. setAvailableFunctions then filters a position-to-id map into per-screen
 * maps whose keys set the display order. Each update method takes the current call and whether
 * background calls exist, copies its per-screen map, drops ids that the call state or licenses
 * rule out, and splits the rest in ascending key order into a visible map and an overflow map. The
 * getters return the live maps, so callers should read them after the matching update call.
 */
package com.belrito.android.common.module;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.util.RoomBridgeData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Manager call functions across voice call, video and tablet
 * 
 */
public class CallFunctionManager implements ICallFunctionManager {

	private static final String TAG = Log.getTagClient(CallFunctionManager.class);

	private static CallFunctionManager instance;
	/**
	 * Caps on each visible map. The voice and tablet updates send anything past the cap to the
	 * overflow map, while the video split also depends on where id 13 falls.
	 */
	public static final int MAX_VISIBLE_VOICE_FUNCTIONS_COUNT = 6;
	public static final int MAX_VISIBLE_VIDEO_FUNCTIONS_COUNT = 5;
	public static final int MAX_VISIBLE_CALL_CONTROL_FUNCTIONS_COUNT = 4;

	// All maps and lists below hold call function ids
	private TreeMap<Integer, Integer> availableFunctionsMap = new TreeMap<Integer, Integer>();
	/**
	 * Ids each screen may hold, built once in the constructor from the settings read at that time.
	 * Transfer adds 9, and conference adds 10, 11, 8 and 7, only if enabled then.
	 */
	private ArrayList<Integer> possibleVoiceFunctions = new ArrayList<Integer>();
	private ArrayList<Integer> possibleVideoFunctions = new ArrayList<Integer>();
	private ArrayList<Integer> possibleTabletCallControlFunctions = new ArrayList<Integer>();
	/**
	 * Per-screen subsets of the available ids. voiceFunctions is keyed by the keys of the
	 * available map, while videoFunctions and tabletCallControlFunctions are keyed by the index in
	 * their possible list, so their display order follows that list.
	 */
	private TreeMap<Integer, Integer> voiceFunctions = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> videoFunctions = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> tabletCallControlFunctions = new TreeMap<Integer, Integer>();
	/**
	 * Results of the update methods. The lowest keys fill the visible map and the rest fill the
	 * overflow map, and both are cleared and refilled on each update.
	 */
	private TreeMap<Integer, Integer> visibleVoiceFunctions = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> visibleVoiceOverflowFunctions = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> visibleVideoFunctions = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> visibleVideoOverflowFunctions = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> visibleTabletCallControlFunctions = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> visibleTabletOverflowMenuFunctions = new TreeMap<Integer, Integer>();

	private CallFunctionManager() {
		Log.started(TAG, "CallFunctionManager()#");
		// Both settings are read once here and decide which optional ids enter the possible lists
		// below.
		final boolean isTransferEnabled = ClientCommonApplication.getInstance()
				.getUCConfiguration().isTransferEnabled();
		final boolean isConferenceEnabled = ClientCommonApplication
				.getInstance().getUCConfiguration().isConferenceEnabled();

		// For voice only membership in this list counts, not its order, because voiceFunctions
		// keeps the keys of the available map.
		possibleVoiceFunctions.add(0);
		possibleVoiceFunctions.add(1);
		possibleVoiceFunctions.add(2);
		possibleVoiceFunctions.add(4);
		possibleVoiceFunctions.add(3);
		possibleVoiceFunctions.add(6);
		possibleVoiceFunctions.add(5);
		if (isTransferEnabled) {
			possibleVoiceFunctions.add(9);
		}
		if (isConferenceEnabled) {
			possibleVoiceFunctions.add(10);
			possibleVoiceFunctions.add(11);
			possibleVoiceFunctions.add(8);
			possibleVoiceFunctions.add(7);
		}
		// For video the order matters: the index of each id here becomes its key in
		// videoFunctions, so 18 at index 0 sorts first and 13 at index 4 comes fifth.
		possibleVideoFunctions.add(18);
		possibleVideoFunctions.add(1);
		possibleVideoFunctions.add(0);
		possibleVideoFunctions.add(2);
		possibleVideoFunctions.add(13);
		possibleVideoFunctions.add(6);
		possibleVideoFunctions.add(4);
		possibleVideoFunctions.add(12);
		possibleVideoFunctions.add(5);
		if (isConferenceEnabled) {
			possibleVideoFunctions.add(7);
			possibleVideoFunctions.add(8);
		}
		if (isTransferEnabled) {
			possibleVideoFunctions.add(9);
		}
		if (isConferenceEnabled) {
			possibleVideoFunctions.add(10);
			possibleVideoFunctions.add(11);
		}
		for (Map.Entry<Integer, Integer> entry : availableFunctionsMap.entrySet()) {
			if (possibleVideoFunctions.contains(entry.getValue())) {
				videoFunctions.put(entry.getKey(), entry.getValue());
			}
		}
		// As with video, the index here becomes the key in tabletCallControlFunctions, so 1, 0, 2
		// and 3 take the four visible slots when all of them are kept.
		possibleTabletCallControlFunctions.add(1);
		possibleTabletCallControlFunctions.add(0);
		possibleTabletCallControlFunctions.add(2);
		possibleTabletCallControlFunctions.add(3);
		possibleTabletCallControlFunctions.add(12);
		possibleTabletCallControlFunctions.add(4);
		possibleTabletCallControlFunctions.add(6);
		possibleTabletCallControlFunctions.add(5);
		if (isTransferEnabled) {
			possibleTabletCallControlFunctions.add(9);
		}
		if (isConferenceEnabled) {
			possibleTabletCallControlFunctions.add(10);
			possibleTabletCallControlFunctions.add(11);
			possibleTabletCallControlFunctions.add(8);
			possibleTabletCallControlFunctions.add(7);
		}
		// A null map is sent through initDefaultFunctions, so the per-screen maps are filled from
		// the default table before getInstance returns.
		setAvailableFunctions(null);
	}

	/**
	 * Singleton
	 * 
	 * @return {@link CallFunctionManager}
	 */
	public static CallFunctionManager getInstance() {
		// The first call runs the constructor, which reads ClientCommonApplication's
		// configuration, so that must be ready by then.
		if (instance == null) {
			instance = new CallFunctionManager();
		}
		return instance;
	}

	/**
	 * Init all default functions if there are not any provided
	 */
	private void initDefaultFunctions() {
		// Maps display positions 0 to 14 to ids, each id once. The table is non-empty, so the call
		// below takes the filtering branch and does not come back here.
		TreeMap<Integer, Integer> functionsMap = new TreeMap<Integer, Integer>();
		functionsMap.put(0, 18);
		functionsMap.put(1, 0);
		functionsMap.put(2, 1);
		functionsMap.put(3, 2);
		functionsMap.put(4, 13);
		functionsMap.put(5, 6);
		functionsMap.put(6, 4);
		functionsMap.put(7, 3);
		functionsMap.put(8, 12);
		functionsMap.put(9, 5);
		functionsMap.put(10, 7);
		functionsMap.put(11, 8);
		functionsMap.put(12, 9);
		functionsMap.put(13, 10);
		functionsMap.put(14, 11);
		setAvailableFunctions(functionsMap);
	}

	/**
	 * Stores the given position-to-id map by reference and derives the three per-screen maps from
	 * it, while a null or empty map falls back to the default table. The per-screen maps are not
	 * cleared first, so keys from an earlier call stay unless a new entry with the same key
	 * replaces them.
	 */
	public void setAvailableFunctions(TreeMap<Integer, Integer> functionMap) {
		if (functionMap != null && !functionMap.isEmpty()) {
			availableFunctionsMap = functionMap;
			for (Map.Entry<Integer, Integer> entry : availableFunctionsMap
					.entrySet()) {
				// Voice skips id 11 even when conference is enabled. With the default table, id 0
				// at position 1 sorts ahead of id 3 at position 7.
				if (possibleVoiceFunctions.contains(entry.getValue())
						&& entry.getValue() != 11) {
					voiceFunctions.put(entry.getKey(), entry.getValue());
				}
			}
			// Video and tablet walk their possible list instead, so an id's key is its index
			// there; for example, 13 is stored under key 4 whatever position the available map
			// gives it.
			for (int i = 0; i < possibleVideoFunctions.size(); i++) {
				if (availableFunctionsMap.containsValue(possibleVideoFunctions
						.get(i))) {
					videoFunctions.put(i, possibleVideoFunctions.get(i));
				}
			}
			for (int i = 0; i < possibleTabletCallControlFunctions.size(); i++) {
				if (availableFunctionsMap
						.containsValue(possibleTabletCallControlFunctions
								.get(i))) {
					tabletCallControlFunctions.put(i, possibleTabletCallControlFunctions
							.get(i));
				}
			}
		} else {
			initDefaultFunctions();
		}
	}

	@Override
	public TreeMap<Integer, Integer> getVoiceFunctions() {
		return voiceFunctions;
	}

	@Override
	public TreeMap<Integer, Integer> getVisibleVoiceFunctions() {
		return visibleVoiceFunctions;
	}

	public TreeMap<Integer, Integer> getVisibleVoiceOverflowFunctions() {
		return visibleVoiceOverflowFunctions;
	}

	public TreeMap<Integer, Integer> getVideoFunctions() {
		return videoFunctions;
	}

	public TreeMap<Integer, Integer> getVisibleVideoFunctions() {
		return visibleVideoFunctions;
	}

	public TreeMap<Integer, Integer> getVisibleVideoOverflowFunctions() {
		return visibleVideoOverflowFunctions;
	}

	public TreeMap<Integer, Integer> getTabletCallControlFunctions() {
		return tabletCallControlFunctions;
	}

	public TreeMap<Integer, Integer> getVisibleCallControlFunctions() {
		return visibleTabletCallControlFunctions;
	}

	public TreeMap<Integer, Integer> getVisibleCallControlOverflowFunctions() {
		return visibleTabletOverflowMenuFunctions;
	}

	/**
	 * Rebuilds the visible and overflow voice maps for the given call. The copy starts with every
	 * voice id: add keeps an id (the put only rewrites an entry already there), remove drops it,
	 * and ids with no case stay. A null call returns before the visible maps are touched, which
	 * leaves the previous result in place.
	 */
	public void updateVoiceFunctions(final Call currentCall,
			final boolean hasBackgroundCalls) {
		TreeMap<Integer, Integer> newVoiceFunctions = new TreeMap<Integer, Integer>(
				getVoiceFunctions());
		TreeMap<Integer, Integer> allVoiceFunctions = new TreeMap<Integer, Integer>(
				getVoiceFunctions());
		if (currentCall == null) {
			return;
		}
		// Conference rules: 3 needs the video license, 5 and 6 swap on hasBackgroundCalls, 8 and
		// 11 stay, and 7, 9 and 10 are dropped.
		if (currentCall.isConference()) {
			for (Map.Entry<Integer, Integer> entry : allVoiceFunctions.entrySet()) {
				boolean add = false;
				boolean remove = false;
				switch (entry.getValue()) {
				case 3:
					if (LicenseManager.getInstance().isVideoLicensed()) {
						// If video is licensed video call is turned on
						add = true;
					} else {
						remove = true;
					}
					break;
				case 5:
					if (hasBackgroundCalls) {
						remove = true;
					} else {
						add = true;
					}
					break;
				case 6:
					if (hasBackgroundCalls) {
						add = true;
					} else {
						remove = true;
					}
					break;
				case 7:
					remove = true;
					break;
				case 8:
					add = true;
					break;
				case 9:
					remove = true;
					break;
				case 10:
					remove = true;
					break;
				case 11:
					add = true;
					break;
				default:
					break;
				}
				if (add) {
					newVoiceFunctions.put(entry.getKey(), entry.getValue());
				}
				if (remove) {
					newVoiceFunctions.remove(entry.getKey());
				}
			}
		} else {
			// Read again on each update, so a transfer setting turned off after construction still
			// removes 9.
			boolean isTransferEnabled = ClientCommonApplication.getInstance().getUCConfiguration().isTransferEnabled();
			for (Map.Entry<Integer, Integer> entry : allVoiceFunctions.entrySet()) {
				boolean add = false;
				boolean remove = false;
				switch (entry.getValue()) {
				case 3: {
					// The room number comes from the chat manager's own room data. A call whose
					// original dialed number equals it keeps 3 only when both video licenses are
					// held, while other calls need only the video license.
					RoomBridgeData data = MockMSRPChatManager.getInstance().getMyRoomInfoData();
					String roomNumber = data.getConferenceNumber();
					// A call dialed to the own room needs the UVS video license
					if (LicenseManager.getInstance().isVideoLicensed()
							&& (!currentCall.getOriginalDialedNumber().equals(roomNumber)
									|| LicenseManager.getInstance().isUvsVideoLicensed())) {
						add = true;
					} else {
						remove = true;
					}
					break;
				}
				case 5:
					// 5 shows only when the call is not transfer-talk-first and no calls wait in
					// the background, and 6 shows exactly when background calls exist.
					if (!currentCall.isTransferTalkFirst() && !hasBackgroundCalls) {
						add = true;
					} else {
						remove = true;
					}
					break;
				case 6:
					if (hasBackgroundCalls) {
						add = true;
					} else {
						remove = true;
					}
					break;
				case 7:
					// 7 asks the SIP call manager about background conferences and calls directly,
					// not the hasBackgroundCalls argument. When conference is enabled, either one
					// being present keeps 7.
					if (ClientCommonApplication.getInstance().getUCConfiguration().isConferenceEnabled()) {
						if(ClientCommonApplication.getInstance().getSipCallManager().hasBackgroundConference()) {
							add = true;
						} else if (ClientCommonApplication.getInstance().getSipCallManager().hasBackgroundCalls()) {
							add = true;
						} else {
							remove = true;
						}
					} else {
						remove = true;
					}
					break;
				case 8:
					remove = true;
					break;
				case 9:
					if (isTransferEnabled) {
						// 9 is hidden while any transfer-talk-first call exists, even if it is not
						// the current call.
						if (ClientCommonApplication.getInstance()
								.getSipCallManager().hasTransferTalkFirstCalls()) {
							remove = true;
						} else {
							add = true;
						}
					} else {
						remove = true;
					}
					break;
				case 10:
					// 10 needs a call that is not transfer-talk-first, conference enabled and no
					// background calls.
					if(currentCall.isTransferTalkFirst()) {
						remove = true;
					} else if (ClientCommonApplication.getInstance().getUCConfiguration().isConferenceEnabled() 
							&& !hasBackgroundCalls) {
						add = true;
					} else {
						remove = true;
					}
					break;
				case 11:
					remove = true;
					break;
				default:
					break;
				}
				if (add) {
					newVoiceFunctions.put(entry.getKey(), entry.getValue());
				}
				if (remove) {
					newVoiceFunctions.remove(entry.getKey());
				}
			}
		}
		visibleVoiceFunctions.clear();
		visibleVoiceOverflowFunctions.clear();
		// Up to six ids become visible by assigning the copy itself, which replaces the field's
		// map object. A caller still holding the old map from getVisibleVoiceFunctions finds it
		// cleared above and must fetch it again.
		if (newVoiceFunctions.size() <= MAX_VISIBLE_VOICE_FUNCTIONS_COUNT) {
			visibleVoiceFunctions = newVoiceFunctions;
		} else {
			// With more than six ids, the six lowest keys are visible and the rest overflow; with
			// eight ids, the seventh and eighth keys go to overflow.
			final Iterator<Integer> iterator = newVoiceFunctions.keySet()
					.iterator();
			while (iterator.hasNext()) {
				final Integer functionId = iterator.next();
				if (visibleVoiceFunctions.size() < MAX_VISIBLE_VOICE_FUNCTIONS_COUNT) {
					visibleVoiceFunctions.put(functionId,
							newVoiceFunctions.get(functionId));
				} else {
					visibleVoiceOverflowFunctions.put(functionId,
							newVoiceFunctions.get(functionId));
				}
			}
		}
	}

	/**
	 * Follows the voice pattern, but the per-id rules run only when the current call is video. For
	 * an audio call every id in videoFunctions passes unchanged to the split below.
	 */
	public void updateVideoFunctions(final Call currentCall,
			final boolean hasBackgroundCalls) {
		TreeMap<Integer, Integer> newVideoFunctions = new TreeMap<Integer, Integer>(
				getVideoFunctions());
		TreeMap<Integer, Integer> allVideoFunctions = new TreeMap<Integer, Integer>(
				getVideoFunctions());
		if (currentCall == null) {
			return;
		}
		if (currentCall.isVideo()) {
			// Conference video: 8 and 11 stay, 7, 9 and 10 are dropped, 5 and 6 swap on
			// hasBackgroundCalls, and ids without a case, such as 12 and 13, stay.
			if (currentCall.isConference()) {
				for (Map.Entry<Integer, Integer> entry : allVideoFunctions.entrySet()) {
					boolean add = false;
					boolean remove = false;
					switch (entry.getValue()) {
					case 3:
						remove = true;
						break;
					case 5:
						if (hasBackgroundCalls) {
							remove = true;
						} else {
							add = true;
						}
						break;
					case 6:
						if (hasBackgroundCalls) {
							add = true;
						} else {
							remove = true;
						}
						break;
					case 7:
						remove = true;
						break;
					case 8:
						add = true;
						break;
					case 9:
						remove = true;
						break;
					case 10:
						remove = true;
						break;
					case 11:
						add = true;
						break;
					case 18:
						if (ClientCommonApplication.getInstance().isTablet()
								|| !ClientCommonApplication.getInstance()
										.isXmppEnabled()) {
							// Not displayed on tablets or without XMPP
							remove = true;
						} else {
							add = true;
						}
						break;
					default:
						break;
					}
					if (add) {
						newVideoFunctions.put(entry.getKey(), entry.getValue());
					}
					if (remove) {
						newVideoFunctions.remove(entry.getKey());
					}
				}
			} else {
				boolean isTransferEnabled = ClientCommonApplication.getInstance()
						.getUCConfiguration().isTransferEnabled();
				for (Map.Entry<Integer, Integer> entry : allVideoFunctions.entrySet()) {
					boolean add = false;
					boolean remove = false;
					switch (entry.getValue()) {
					// Without a conference, 5 depends only on transfer-talk-first, not on
					// background calls as it does on the voice screen.
					case 5:
						if (currentCall.isTransferTalkFirst()) {
							remove = true;
						} else {
							add = true;
						}
						break;
					case 6:
						if (hasBackgroundCalls) {
							add = true;
						} else {
							remove = true;
						}
						break;
					case 7:
						if (ClientCommonApplication.getInstance().getUCConfiguration().isConferenceEnabled()) {
							if (currentCall.isConference()) {
								remove = true;
							} else if(ClientCommonApplication.getInstance().getSipCallManager().hasBackgroundConference()) {
								add = true;
							} else if (ClientCommonApplication.getInstance().getSipCallManager().hasBackgroundCalls()) {
								add = true;
							} else {
								remove = true;
							}
						} else {
							remove = true;
						}
						break;
					case 8:
						remove = true;
						break;
					case 9:
						if (isTransferEnabled) {
							if (ClientCommonApplication.getInstance()
									.getSipCallManager().hasTransferTalkFirstCalls()) {
								remove = true;
							} else {
								add = true;
							}
						} else {
							remove = true;
						}
						break;
					case 10:
						if(currentCall.isTransferTalkFirst()) {
							remove = true;
						} else if (ClientCommonApplication.getInstance().getUCConfiguration().isConferenceEnabled() 
								&& !hasBackgroundCalls
								&& (!LicenseManager.getInstance().isUvsAudioLicensed()
										|| LicenseManager.getInstance().isUvsVideoLicensed())) {
							add = true;
						} else {
							remove = true;
						}
						break;
					case 11:
						remove = true;
						break;
					case 12:
						// 12 stays only when the video license is held.
						if (LicenseManager.getInstance().isVideoLicensed()) {
							add = true;
						} else {
							remove = true;
						}
						break;
					case 18:
						if (ClientCommonApplication.getInstance().isTablet()
								|| !ClientCommonApplication.getInstance()
										.isXmppEnabled()) {
							// Not displayed on tablets or without XMPP
							remove = true;
						} else {
							add = true;
						}
						break;
					default:
						break;
					}
					if (add) {
						newVideoFunctions.put(entry.getKey(), entry.getValue());
					}
					if (remove) {
						newVideoFunctions.remove(entry.getKey());
					}
				}
			}
		}
		visibleVideoFunctions.clear();
		visibleVideoOverflowFunctions.clear();
		// The split depends on id 13. While 13 is not yet visible, ids fill the visible map up to
		// five, and any extra ones go to neither map; once 13 is visible, every later id goes to
		// overflow. With the default table, keeping 18 puts 18, 1, 0, 2 and 13 (keys 0 to 4) on
		// screen, and removing 18 leaves only 1, 0, 2 and 13 visible. If 13 is absent or lands
		// sixth or later, overflow stays empty.
		final Iterator<Integer> iterator = newVideoFunctions.keySet().iterator();
		while (iterator.hasNext()) {
			final Integer functionId = iterator.next();
			if (!visibleVideoFunctions.containsValue(13)) {
				if (visibleVideoFunctions.size() < MAX_VISIBLE_VIDEO_FUNCTIONS_COUNT) {
					visibleVideoFunctions.put(functionId,
							newVideoFunctions.get(functionId));
				}
			} else {
				visibleVideoOverflowFunctions.put(functionId,
						newVideoFunctions.get(functionId));
			}
		}
	}

	/**
	 * Follows the same pattern for the tablet call-control bar. Unlike video, the rules run for
	 * audio and video calls alike, and the isVideo checks choose between 3 and 12.
	 */
	public void updateTabletCallControlFunctions(final Call currentCall,
			final boolean hasBackgroundCalls) {
		TreeMap<Integer, Integer> newTabletCallControlFunctions = new TreeMap<Integer, Integer>(
				getTabletCallControlFunctions());
		TreeMap<Integer, Integer> allTabletCallControlFunctions = new TreeMap<Integer, Integer>(
				getTabletCallControlFunctions());
		if (currentCall == null) {
			return;
		}
		if (currentCall.isConference()) {
			for (final Map.Entry<Integer, Integer> entry : allTabletCallControlFunctions
					.entrySet()) {
				boolean add = false;
				boolean remove = false;
				switch (entry.getValue()) {
				// 3 and 12 exclude each other: both need the video license, but 3 needs an audio
				// call and 12 a video call.
				case 3:
					if (LicenseManager.getInstance().isVideoLicensed()
							&& !currentCall.isVideo()) {
						// If video is licensed and call is audio video call is
						// turned on
						add = true;
					} else {
						remove = true;
					}
					break;
				case 5:
					if (hasBackgroundCalls) {
						remove = true;
					} else {
						add = true;
					}
					break;
				case 6:
					if (hasBackgroundCalls) {
						add = true;
					} else {
						remove = true;
					}
					break;
				case 7:
					remove = true;
					break;
				case 8:
					add = true;
					break;
				case 9:
					remove = true;
					break;
				case 10:
					remove = true;
					break;
				case 11:
					add = true;
					break;
				case 12:
					if (LicenseManager.getInstance().isVideoLicensed()
							&& currentCall.isVideo()) {
						// If is video call is turned on
						add = true;
					} else {
						remove = true;
					}
					break;
				default:
					break;
				}
				if (add) {
					newTabletCallControlFunctions
							.put(entry.getKey(), entry.getValue());
				}
				if (remove) {
					newTabletCallControlFunctions.remove(entry.getKey());
				}
			}
		} else {
			boolean isTransferEnabled = ClientCommonApplication.getInstance()
					.getUCConfiguration().isTransferEnabled();
			for (final Map.Entry<Integer, Integer> entry : allTabletCallControlFunctions
					.entrySet()) {
				boolean add = false;
				boolean remove = false;
				switch (entry.getValue()) {
				// Applies the voice screen's own-room rule on top of the audio-call check.
				case 3: {
					RoomBridgeData data = MockMSRPChatManager.getInstance().getMyRoomInfoData();
					String roomNumber = data.getConferenceNumber();
					// A call dialed to the own room needs the UVS video license
					if (LicenseManager.getInstance().isVideoLicensed()
							&& !currentCall.isVideo()
							&& (!currentCall.getOriginalDialedNumber().equals(roomNumber)
									|| LicenseManager.getInstance().isUvsVideoLicensed())) {
						add = true;
					} else {
						remove = true;
					}
					break;
				}
				case 5:
					if (!currentCall.isTransferTalkFirst() && !hasBackgroundCalls) {
						add = true;
					} else {
						remove = true;
					}
					break;
				case 6:
					if (hasBackgroundCalls) {
						add = true;
					} else {
						remove = true;
					}
					break;
				case 7:
					if (ClientCommonApplication.getInstance().getUCConfiguration().isConferenceEnabled()) {
						if(ClientCommonApplication.getInstance().getSipCallManager().hasBackgroundConference()) {
							add = true;
						} else if (ClientCommonApplication.getInstance().getSipCallManager().hasBackgroundCalls()) {
							add = true;
						} else {
							remove = true;
						}
					} else {
						remove = true;
					}
					break;
				case 8:
					remove = true;
					break;
				case 9:
					if (isTransferEnabled) {
						if (ClientCommonApplication.getInstance()
								.getSipCallManager().hasTransferTalkFirstCalls()) {
							remove = true;
						} else {
							add = true;
						}
					} else {
						remove = true;
					}
					break;
				case 10:
					// 10 follows the same rule as on the video screen, including the UVS license
					// check.
					if(currentCall.isTransferTalkFirst()) {
						remove = true;
					} else if (ClientCommonApplication.getInstance().getUCConfiguration().isConferenceEnabled() 
							&& !hasBackgroundCalls
							&& (!LicenseManager.getInstance().isUvsAudioLicensed()
									|| LicenseManager.getInstance().isUvsVideoLicensed())) {
						add = true;
					} else {
						remove = true;
					}
					break;
				case 11:
					remove = true;
					break;
				case 12:
					if (LicenseManager.getInstance().isVideoLicensed()
							&& currentCall.isVideo()) {
						add = true;
					} else {
						remove = true;
					}
					break;
				default:
					break;
				}
				if (add) {
					newTabletCallControlFunctions
							.put(entry.getKey(), entry.getValue());
				}
				if (remove) {
					newTabletCallControlFunctions.remove(entry.getKey());
				}
			}
		}
		visibleTabletCallControlFunctions.clear();
		visibleTabletOverflowMenuFunctions.clear();
		// The four lowest keys are visible and the rest overflow. For example, with the default
		// table, an audio call holding the video license, with no background or
		// transfer-talk-first calls and not dialed to the own room, shows 1, 0, 2 and 3 at keys 0
		// to 3, and 4 and 5 move to overflow.
		Iterator<Integer> iterator = newTabletCallControlFunctions.keySet()
				.iterator();
		while (iterator.hasNext()) {
			final Integer functionId = iterator.next();
			if (visibleTabletCallControlFunctions.size() < MAX_VISIBLE_CALL_CONTROL_FUNCTIONS_COUNT) {
				visibleTabletCallControlFunctions.put(functionId,
						newTabletCallControlFunctions.get(functionId));
			} else {
				visibleTabletOverflowMenuFunctions.put(functionId,
						newTabletCallControlFunctions.get(functionId));
			}
		}
	}
}
