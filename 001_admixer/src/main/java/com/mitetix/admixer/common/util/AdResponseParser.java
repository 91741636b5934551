/*
 * Converts ad server payloads into SDK model objects: a JSON envelope into an AdResponse carrying
 * error code, message and body, a native ad JSON into a NativeAdAsset, and VAST XML into a
 * VideoAdAsset. Every method is static and builds a fresh result per call, so there is no shared
 * state and no required call order. The video path first turns XML into JSON with XmlToJson, then
 * walks VAST, Ad, InLine or Wrapper, and Creatives, folding elements that may appear once or many
 * times into lists, with contentAt reading the text of one repeated element. Failures show up as
 * error code 3002 in the envelope and mostly as a null result for native and video.
 */
package com.mitetix.admixer.common.util;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.core.AdResponse;
import com.mitetix.admixer.common.nativeads.NativeAdAsset;
import com.mitetix.admixer.common.util.xml.converter.XmlToJson;
import com.mitetix.admixer.common.videoads.VideoAdAsset;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static parsing methods; being abstract, it cannot be instantiated itself.
 */
public abstract class AdResponseParser {

	/**
	 * 광고 타입 구분 없이 파싱된 JSONObject 상태로 넘기는 메소드
	 * @param response - 광고 서버 response 정보
	 * @param checksum - checksum 데이터 여부
	 */
	public static AdResponse parseResponse(String response, boolean checksum) {
		
		// The same AdResponse is returned on every path, including failures, so callers get an
		// error code instead of null.
		AdResponse adResponse = new AdResponse();
		
		try {
			
			JSONObject obj = new JSONObject(response);
			
			// The code is read as a string and then parsed, so a JSON number 400 and a string
			// "400" both give 400, and a missing key gives 200; a value such as "abc" makes
			// parseInt throw, which the catch turns into 3002.
			adResponse.setErrorCode(Integer.parseInt(obj.optString("error_code", "200")));
			adResponse.setErrorMessage(obj.optString("error_msg"));
			
			// A body that is present but not an object makes getJSONObject throw, and the catch
			// then replaces the already set code with 3002.
			if(obj.has("body"))
				adResponse.setBody(obj.getJSONObject("body"));
			
		} catch (Throwable e) {
			e.printStackTrace();

			// Any Throwable lands here, including a null response string, so malformed input of
			// every kind is reported as 3002 "Invalid JSON Format".
			adResponse.setErrorCode(3002);
			adResponse.setErrorMessage("Invalid JSON Format");
			
			return adResponse;
		}
		
		// Without checksum the parsed response is returned right away and the hashing block never
		// runs.
		if(!checksum)
			return adResponse;
		
		// Hashes the raw response bytes, encoded with the platform default charset, with SHA-1;
		// the parsed fields are changed here only if the block throws something other than
		// NoSuchAlgorithmException.
		try {
			
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] sha1hash;
			md.update(response.getBytes());
			sha1hash = md.digest();

			for( byte b : sha1hash ) {
				String r = String.format("%02x", b);
			}
			
		} catch (NoSuchAlgorithmException e) {
			// A missing SHA-1 algorithm is only printed, and the already parsed response is still
			// returned.
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();

			adResponse.setErrorCode(3002);
			adResponse.setErrorMessage("Invalid JSON Format");
			
			return adResponse;
		}
		
		return adResponse;
	}

	/**
	 * NativeAd 정보를 NativeAdAsset 형태로 파싱해주는 메소드
	 * @param jsonString - SDK로부터 내려받은 json 구조의 광고 정보
     */
	public static NativeAdAsset parseNativeAd(String jsonString) {
		// Filled field by field below; any failure on the way discards it and the method returns
		// null instead of a partial asset.
		NativeAdAsset nativeAdAsset = new NativeAdAsset();

		JSONObject jsonObject = null;
		JSONObject nativeJsonObject = null;

		try {
			jsonObject = new JSONObject(jsonString);
			// optString yields the JSON text of the "native" value, which is parsed again here;
			// when the key is absent the empty string fails to parse and the catch returns null.
			nativeJsonObject = new JSONObject(jsonObject.optString("native"));

			// The "assets" array is required: getJSONArray throws when it is absent, which ends
			// the parse with null.
			JSONArray assetsJsonArray = nativeJsonObject.getJSONArray("assets");

			for (int i=0; i<assetsJsonArray.length(); i++) {
				JSONObject tempAssetJsonObject = assetsJsonArray.getJSONObject(i);
				// Each asset is tested against every type, so an asset whose id matches none is
				// skipped, and for a duplicated id the later asset overwrites the earlier one. A
				// matching asset must carry its sub-object, such as "title" here, or getJSONObject
				// throws and the whole parse returns null.
				if(tempAssetJsonObject.optString("id").equals(NativeAdAsset.AssetType.TITLE_ASSET.toString())) {
					nativeAdAsset.setTitle(tempAssetJsonObject.getJSONObject("title").optString("text"));
				}
				if(tempAssetJsonObject.optString("id").equals(NativeAdAsset.AssetType.ADVERTISER_ASSET.toString())) {
					nativeAdAsset.setAdvertiser(tempAssetJsonObject.getJSONObject("data").optString("value"));
				}
				if(tempAssetJsonObject.optString("id").equals(NativeAdAsset.AssetType.CTA_ASSET.toString())) {
					nativeAdAsset.setCta(tempAssetJsonObject.getJSONObject("data").optString("value"));
				}
				if(tempAssetJsonObject.optString("id").equals(NativeAdAsset.AssetType.DESCRIPTION_ASSET.toString())) {
					nativeAdAsset.setDescription(tempAssetJsonObject.getJSONObject("data").optString("value"));
				}
				if(tempAssetJsonObject.optString("id").equals(NativeAdAsset.AssetType.MAIN_IMAGE_ASSET.toString())) {
					nativeAdAsset.setMainImage(tempAssetJsonObject.getJSONObject("img").optString("url"));
				}
				if(tempAssetJsonObject.optString("id").equals(NativeAdAsset.AssetType.ICON_IMAGE_ASSET.toString())) {
					nativeAdAsset.setIconImage(tempAssetJsonObject.getJSONObject("img").optString("url"));
				}
				if(tempAssetJsonObject.optString("id").equals(NativeAdAsset.AssetType.MAIN_VIDEO_ASSET.toString())) {
					nativeAdAsset.setVideoVAST(tempAssetJsonObject.getJSONObject("video").optString("vasttag"));
				}
			}

			if(nativeJsonObject.has("link")) {
				JSONObject linkJsonObject = nativeJsonObject.getJSONObject("link");

				// The link map holds only the "url" entry; click trackers are stored apart from
				// it.
				LinkedHashMap<String, String> link = new LinkedHashMap<String, String>();
				link.put("url", linkJsonObject.optString("url"));
				nativeAdAsset.setLink(link);

				if(linkJsonObject.has("clicktrackers")) {
					JSONArray clicktrackersJsonArray = linkJsonObject.getJSONArray("clicktrackers");

					LinkedHashMap<String, String> clicktrackerList = new LinkedHashMap<String, String>();
					for (int i=0; i<clicktrackersJsonArray.length(); i++) {
						// Keys are the array positions as strings, so ["a","b"] becomes
						// {"0":"a","1":"b"}, in order.
						clicktrackerList.put(String.valueOf(i), clicktrackersJsonArray.optString(i));
					}
					nativeAdAsset.setClickTrackers(clicktrackerList);
				}
			}

			if(nativeJsonObject.has("eventtrackers")) {
				JSONArray eventtrackersJsonArray = nativeJsonObject.getJSONArray("eventtrackers");

				LinkedHashMap<String, String> eventTracker = new LinkedHashMap<String, String>();
				// Only trackers whose event reads as "1" and that carry a url are kept, and each
				// keeps its original array index as key; for events [1, 2, 1] the keys are "0" and
				// "2".
				for(int i=0; i< eventtrackersJsonArray.length(); i++) {
					JSONObject eventtrackerJsonObject = eventtrackersJsonArray.getJSONObject(i);

					if(eventtrackerJsonObject.has("event")) {
						if(eventtrackerJsonObject.optString("event").equals("1")) {
							if(eventtrackerJsonObject.has("url")) {
								eventTracker.put(String.valueOf(i), eventtrackerJsonObject.optString("url"));
							}
						}
					}
				}
				nativeAdAsset.setEventTrackers(eventTracker);
			}

			if(nativeJsonObject.has("ext")) {
				if(nativeJsonObject.getJSONObject("ext").has("privacy")) {
					JSONObject privacyJsonObject = nativeJsonObject.getJSONObject("ext").getJSONObject("privacy");
					// Privacy is stored only when both the image url and the click url are
					// present; one alone is ignored.
					if(privacyJsonObject.has("imageurl") && privacyJsonObject.has("clickurl")) {
						LinkedHashMap<String, String> privacies = new LinkedHashMap<String, String>();
						privacies.put("imageurl", privacyJsonObject.optString("imageurl"));
						privacies.put("clickurl", privacyJsonObject.optString("clickurl"));

						nativeAdAsset.setPrivacy(privacies);
					}
				}
			}

		} catch (Throwable t) {
			// Only the exception message is logged before returning null.
			AdMixerLog.e(t.getMessage());
			return null;
		}

		return nativeAdAsset;
	}

	/**
	 * VideoAd 정보를 VideoAdAsset 형태로 파싱해주는 메소드
	 * VAST의 구조물들을 구분해서 객체에 각각 담는다
	 * @param xml - SDK로부터 내려받은 xml 구조의 광고 정보
     */
	public static VideoAdAsset parseVideoAd(String xml) {
		VideoAdAsset videoAdAsset = new VideoAdAsset();
		JSONObject video = null;
		// String.valueOf turns a null argument into the text "null", so the converter always
		// receives a string.
		XmlToJson xmlToJson = new XmlToJson(String.valueOf(xml));

		video = xmlToJson.build().toJson();

		// A null JSON result from the converter ends the parse with null before any field is set.
		if(video == null)
			return null;

		JSONArray creatives = null;

		try {
			

			// The root must be a VAST element; from here on, video points to successively deeper
			// elements.
			if(!video.has("VAST"))
				return null;
			else
				video = video.optJSONObject("VAST");

			videoAdAsset.setVersion(video.optString("version"));

			if(video.has("Ad")) {

				// InLine is taken when an Ad carries both; a Wrapper additionally records its
				// VASTAdTagURI.
				if(video.getJSONObject("Ad").has("InLine")) {
					video = video.getJSONObject("Ad").getJSONObject("InLine");
				} else if(video.getJSONObject("Ad").has("Wrapper")) {
					video = video.getJSONObject("Ad").getJSONObject("Wrapper");

					if(video.has("VASTAdTagURI"))
						videoAdAsset.setVASTAdTagURI(video.optString("VASTAdTagURI"));
				} else {
					// An Ad with neither InLine nor Wrapper returns an asset holding only the
					// version.
					return videoAdAsset;
				}

				if (video.has("Description")) {
					videoAdAsset.setDescription(video.optString("Description"));
				}
				// Error is read with optString, so a single entry is appended whatever shape the
				// element has.
				if (video.has("Error")) {
					ArrayList<String> error;

					if (videoAdAsset.getError() == null)
						error = new ArrayList<String>();
					else
						error = videoAdAsset.getError();

					error.add(video.optString("Error"));
					videoAdAsset.setError(error);
				}

				if (video.has("Impression")) {
					ArrayList<String> impression;

					if (videoAdAsset.getImpression() == null)
						impression = new ArrayList<String>();
					else
						impression = videoAdAsset.getImpression();

					// XmlToJson gives an object with "content" when the element has attributes, an
					// array when it repeats, and a plain string otherwise; each shape is handled
					// here.
					if (video.get("Impression") instanceof JSONObject) {
						impression.add(video.getJSONObject("Impression").optString("content"));
					} else if (video.get("Impression") instanceof JSONArray) {
						JSONArray impressionArray = video.getJSONArray("Impression");
						for (int impressionCount = 0; impressionCount < impressionArray.length(); impressionCount++) {
							impression.add(contentAt(impressionArray, impressionCount));
						}
					} else if (video.get("Impression") instanceof String) {
						impression.add(video.optString("Impression"));
					}

					videoAdAsset.setImpression(impression);
				}

				// getJSONObject throws when Creatives is missing, so an ad without it returns null
				// through the catch; one without any Creative returns the fields gathered so far.
				if (!video.getJSONObject("Creatives").has("Creative"))
					return videoAdAsset;

				// A single Creative arrives as an object and is wrapped in a one-element array, so
				// both loops below handle one shape.
				if (video.getJSONObject("Creatives").get("Creative") instanceof JSONObject) {
					creatives = new JSONArray();
					creatives.put(video.getJSONObject("Creatives").get("Creative"));
				} else if (video.getJSONObject("Creatives").get("Creative") instanceof JSONArray) {
					creatives = video.getJSONObject("Creatives").getJSONArray("Creative");
				} else {
					return videoAdAsset;
				}



				// Creatives are walked twice: this pass gathers companion data, and the second
				// pass gathers linear data.
				for (int creativeIndex = 0; creativeIndex < creatives.length(); creativeIndex++) {
					if (creatives.getJSONObject(creativeIndex).has("CompanionAds")) {
						JSONObject companionAds = creatives.getJSONObject(creativeIndex).getJSONObject("CompanionAds");
						JSONObject Companion = null;

						if(companionAds.has("Companion")) {

							// These lists are created anew for each creative with companions, so
							// the setters below replace earlier values; with companions in
							// creatives 0 and 1, only creative 1's remain.
							ArrayList<String> staticResource = new ArrayList<String>();
							ArrayList<String> companionClickThrough = new ArrayList<String>();
							ArrayList<String> companionClickTracking = new ArrayList<String>();

							// Loops over every Companion: one for a single object.
							int companionCount = companionAds.get("Companion") instanceof JSONArray ? companionAds.getJSONArray("Companion").length() : 1;
							for (int i = 0; i < companionCount; i++) {
								if (companionAds.get("Companion") instanceof JSONArray)
									Companion = companionAds.getJSONArray("Companion").getJSONObject(i);
								else if (companionAds.get("Companion") instanceof JSONObject)
									Companion = companionAds.getJSONObject("Companion");

								// The same three shapes as Impression: attributed object, repeated
								// array, or plain text.
								if (Companion.get("StaticResource") instanceof JSONObject) {
									staticResource.add(Companion.getJSONObject("StaticResource").optString("content"));
								} else if (Companion.get("StaticResource") instanceof JSONArray) {
									for (int j = 0; j < Companion.getJSONArray("StaticResource").length(); j++)
										staticResource.add(Companion.getJSONArray("StaticResource").getJSONObject(j).optString("content"));
								} else {
									staticResource.add(Companion.optString("StaticResource"));
								}

								if (Companion.has("CompanionClickThrough")) {
									if (Companion.get("CompanionClickThrough") instanceof JSONObject) {
										companionClickThrough.add(Companion.getJSONObject("CompanionClickThrough").optString("content"));
									} else if (Companion.get("CompanionClickThrough") instanceof JSONArray) {
										for (int j = 0; j < Companion.getJSONArray("CompanionClickThrough").length(); j++)
											companionClickThrough.add(Companion.getJSONArray("CompanionClickThrough").getJSONObject(j).optString("content"));
									} else {
										companionClickThrough.add(Companion.optString("CompanionClickThrough"));
									}
								}

								if (Companion.has("CompanionClickTracking")) {
									if (Companion.get("CompanionClickTracking") instanceof JSONObject) {
										companionClickTracking.add(Companion.getJSONObject("CompanionClickTracking").optString("content"));
									} else if (Companion.get("CompanionClickTracking") instanceof JSONArray) {
										for (int j = 0; j < Companion.getJSONArray("CompanionClickTracking").length(); j++)
											companionClickTracking.add(contentAt(Companion.getJSONArray("CompanionClickTracking"), j));
									} else {
										companionClickTracking.add(Companion.optString("CompanionClickTracking"));
									}
								}
							}

							videoAdAsset.setStaticResource(staticResource);
							videoAdAsset.setCompanionClickThrough(companionClickThrough);
							videoAdAsset.setCompanionClickTracking(companionClickTracking);
						}
					}
				}
				// Second pass. The scalar callback lists below are fetched from the asset before
				// adding, so entries from several Linear creatives accumulate rather than replace
				// each other.
				for (int creativeIndex = 0; creativeIndex < creatives.length(); creativeIndex++) {
					if (creatives.getJSONObject(creativeIndex).has("Linear")) {
						JSONObject Linear = creatives.getJSONObject(creativeIndex).getJSONObject("Linear");


						// The offset is stored as its raw text, not converted to a time.
						if(Linear.has("skipoffset"))
							videoAdAsset.setSkipOffset(Linear.optString("skipoffset"));

						if(Linear.has("TrackingEvents")) {
							JSONObject TrackingEvents = Linear.getJSONObject("TrackingEvents");

							// Each named callback element below follows the same pattern: reuse
							// the asset's list or start one, add every value in any of the three
							// shapes, then store the list back.
							if(TrackingEvents.has("VideoCompleteCallback")) {
								ArrayList<String> videoCompleteCallback;

								if(videoAdAsset.getVideoCompleteCallback() == null)
									videoCompleteCallback = new ArrayList<String>();
								else
									videoCompleteCallback = videoAdAsset.getVideoCompleteCallback();

								if(TrackingEvents.get("VideoCompleteCallback") instanceof JSONObject) {
									videoCompleteCallback.add(TrackingEvents.getJSONObject("VideoCompleteCallback").optString("content"));
								} else if(TrackingEvents.get("VideoCompleteCallback") instanceof JSONArray) {
									for(int count = 0; count < TrackingEvents.getJSONArray("VideoCompleteCallback").length(); count++)
										videoCompleteCallback.add(TrackingEvents.getJSONArray("VideoCompleteCallback").getJSONObject(count).optString("content"));
								} else {
									videoCompleteCallback.add(TrackingEvents.optString("VideoCompleteCallback"));
								}

								videoAdAsset.setVideoCompleteCallback(videoCompleteCallback);
							}

							if(TrackingEvents.has("VideoFirstQuartileCallback")) {
								ArrayList<String> videoFirstQuartileCallback;

								if(videoAdAsset.getVideoFirstQuartileCallback() == null)
									videoFirstQuartileCallback = new ArrayList<String>();
								else
									videoFirstQuartileCallback = videoAdAsset.getVideoFirstQuartileCallback();

								if(TrackingEvents.get("VideoFirstQuartileCallback") instanceof JSONObject) {
									videoFirstQuartileCallback.add(TrackingEvents.getJSONObject("VideoFirstQuartileCallback").optString("content"));
								} else if(TrackingEvents.get("VideoFirstQuartileCallback") instanceof JSONArray) {
									for(int count = 0; count < TrackingEvents.getJSONArray("VideoFirstQuartileCallback").length(); count++)
										videoFirstQuartileCallback.add(TrackingEvents.getJSONArray("VideoFirstQuartileCallback").getJSONObject(count).optString("content"));
								} else {
									videoFirstQuartileCallback.add(TrackingEvents.optString("VideoFirstQuartileCallback"));
								}

								videoAdAsset.setVideoFirstQuartileCallback(videoFirstQuartileCallback);
							}
							if(TrackingEvents.has("VideoMidpointCallback")) {

								ArrayList<String> videoMidpointCallback;

								if(videoAdAsset.getVideoMidpointCallback() == null)
									videoMidpointCallback = new ArrayList<String>();
								else
									videoMidpointCallback = videoAdAsset.getVideoMidpointCallback();

								if(TrackingEvents.get("VideoMidpointCallback") instanceof JSONObject) {
									videoMidpointCallback.add(TrackingEvents.getJSONObject("VideoMidpointCallback").optString("content"));
								} else if(TrackingEvents.get("VideoMidpointCallback") instanceof JSONArray) {
									for(int count = 0; count < TrackingEvents.getJSONArray("VideoMidpointCallback").length(); count++)
										videoMidpointCallback.add(TrackingEvents.getJSONArray("VideoMidpointCallback").getJSONObject(count).optString("content"));
								} else {
									videoMidpointCallback.add(TrackingEvents.optString("VideoMidpointCallback"));
								}

								videoAdAsset.setVideoMidpointCallback(videoMidpointCallback);
							}
							if(TrackingEvents.has("VideoThirdQuartileCallback")) {
								ArrayList<String> videoThirdQuartileCallback;

								if(videoAdAsset.getVideoThirdQuartileCallback() == null)
									videoThirdQuartileCallback = new ArrayList<String>();
								else
									videoThirdQuartileCallback = videoAdAsset.getVideoThirdQuartileCallback();

								if(TrackingEvents.get("VideoThirdQuartileCallback") instanceof JSONObject) {
									videoThirdQuartileCallback.add(TrackingEvents.getJSONObject("VideoThirdQuartileCallback").optString("content"));
								} else if(TrackingEvents.get("VideoThirdQuartileCallback") instanceof JSONArray) {
									for(int count = 0; count < TrackingEvents.getJSONArray("VideoThirdQuartileCallback").length(); count++)
										videoThirdQuartileCallback.add(TrackingEvents.getJSONArray("VideoThirdQuartileCallback").getJSONObject(count).optString("content"));
								} else {
									videoThirdQuartileCallback.add(TrackingEvents.optString("VideoThirdQuartileCallback"));
								}

								videoAdAsset.setVideoThirdQuartileCallback(videoThirdQuartileCallback);
							}
							if(TrackingEvents.has("VideoImpressionCallback")) {

								ArrayList<String> videoImpressionCallback;

								if(videoAdAsset.getVideoImpressionCallback() == null)
									videoImpressionCallback = new ArrayList<String>();
								else
									videoImpressionCallback = videoAdAsset.getVideoImpressionCallback();

								if(TrackingEvents.get("VideoImpressionCallback") instanceof JSONObject) {
									videoImpressionCallback.add(TrackingEvents.getJSONObject("VideoImpressionCallback").optString("content"));
								} else if(TrackingEvents.get("VideoImpressionCallback") instanceof JSONArray) {
									for(int count = 0; count < TrackingEvents.getJSONArray("VideoImpressionCallback").length(); count++)
										videoImpressionCallback.add(TrackingEvents.getJSONArray("VideoImpressionCallback").getJSONObject(count).optString("content"));
								} else {
									videoImpressionCallback.add(TrackingEvents.optString("VideoImpressionCallback"));
								}

								videoAdAsset.setVideoImpressionCallback(videoImpressionCallback);
							}
							if(TrackingEvents.has("VideoStartCallBack")) {
								ArrayList<String> videoStartCallBack;

								if(videoAdAsset.getVideoStartCallBack() == null)
									videoStartCallBack = new ArrayList<String>();
								else
									videoStartCallBack = videoAdAsset.getVideoStartCallBack();

								if(TrackingEvents.get("VideoStartCallBack") instanceof JSONObject) {
									videoStartCallBack.add(TrackingEvents.getJSONObject("VideoStartCallBack").optString("content"));
								} else if(TrackingEvents.get("VideoStartCallBack") instanceof JSONArray) {
									for(int count = 0; count < TrackingEvents.getJSONArray("VideoStartCallBack").length(); count++)
										videoStartCallBack.add(TrackingEvents.getJSONArray("VideoStartCallBack").getJSONObject(count).optString("content"));
								} else {
									videoStartCallBack.add(TrackingEvents.optString("VideoStartCallBack"));
								}

								videoAdAsset.setVideoStartCallBack(videoStartCallBack);
							}
						}

					// A Linear without TrackingEvents gets an empty tracking list. A single Tracking
					// is an object and is wrapped in an array, as a single Creative is.
					if(Linear.has("TrackingEvents") && Linear.getJSONObject("TrackingEvents").has("Tracking")) {
						// optJSONArray returns null when Tracking is a single object, which
						// triggers the wrapping below.
						JSONArray TrackingArray = Linear.getJSONObject("TrackingEvents").optJSONArray("Tracking");
						if (TrackingArray == null)
							TrackingArray = new JSONArray().put(Linear.getJSONObject("TrackingEvents").get("Tracking"));

						HashMap<String, ArrayList<String>> trackingEventList;

						if (videoAdAsset.getTrackingEventList() == null)
							trackingEventList = new HashMap<String, ArrayList<String>>();
						else
							trackingEventList = videoAdAsset.getTrackingEventList();


						for (int trackingCount = 0; trackingCount < TrackingArray.length(); trackingCount++) {
							ArrayList<String> eventUrls;

							// URLs are grouped by event name, so two Tracking elements with event
							// "start" give "start" mapped to both URLs in document order.
							if (trackingEventList.get(TrackingArray.getJSONObject(trackingCount).optString("event")) == null)
								eventUrls = new ArrayList<String>();
							else
								eventUrls = trackingEventList.get(TrackingArray.getJSONObject(trackingCount).optString("event"));

							eventUrls.add(TrackingArray.getJSONObject(trackingCount).optString("content"));

							trackingEventList.put(TrackingArray.getJSONObject(trackingCount).optString("event"), eventUrls);

							// Progress events are additionally grouped by the string form of
							// OffsetParser.parseOffset applied to the offset attribute, so two
							// progress entries with equal offsets share one list.
							if (TrackingArray.getJSONObject(trackingCount).optString("event").equals("progress")) {
								HashMap<String, ArrayList<String>> trackingEventProgressList;

								if (videoAdAsset.getTrackingEventProgressList() == null)
									trackingEventProgressList = new HashMap<String, ArrayList<String>>();
								else
									trackingEventProgressList = videoAdAsset.getTrackingEventProgressList();

								ArrayList<String> progressUrls;

								if(trackingEventProgressList.get(String.valueOf(OffsetParser.parseOffset(TrackingArray.getJSONObject(trackingCount).optString("offset")))) == null)
									progressUrls = new ArrayList<String>();
								else
									progressUrls = videoAdAsset.getTrackingEventProgressList().get(String.valueOf(OffsetParser.parseOffset(TrackingArray.getJSONObject(trackingCount).optString("offset"))));

								progressUrls.add(TrackingArray.getJSONObject(trackingCount).optString("content"));

								trackingEventProgressList.put(String.valueOf(OffsetParser.parseOffset(TrackingArray.getJSONObject(trackingCount).optString("offset"))), progressUrls);

								videoAdAsset.setTrackingEventProgressList(trackingEventProgressList);
							}
						}

						// The map is stored after the loop, so a later Linear creative adds to the
						// same map instead of replacing it.
						videoAdAsset.setTrackingEventList(trackingEventList);
					} else if (videoAdAsset.getTrackingEventList() == null) {
						// The players look events up in this list, so it is empty rather than missing.
						videoAdAsset.setTrackingEventList(new HashMap<String, ArrayList<String>>());
					}

						if(Linear.has("VideoClicks")) {
							JSONObject VideoClick = Linear.getJSONObject("VideoClicks");

							// ClickThrough and ClickTracking accumulate across Linear creatives in
							// the same way as the callback lists.
							if(VideoClick.has("ClickThrough")) {
								ArrayList<String> clickThrough;

								if(videoAdAsset.getClickThrough() == null)
									clickThrough = new ArrayList<String>();
								else
									clickThrough = videoAdAsset.getClickThrough();


								if(VideoClick.get("ClickThrough") instanceof JSONObject) {
									clickThrough.add(VideoClick.getJSONObject("ClickThrough").optString("content"));
								} else if(VideoClick.get("ClickThrough") instanceof JSONArray) {
									for(int count = 0; count < VideoClick.getJSONArray("ClickThrough").length(); count++)
										clickThrough.add(VideoClick.getJSONArray("ClickThrough").getJSONObject(count).optString("content"));
								} else {
									clickThrough.add(VideoClick.optString("ClickThrough"));
								}

								videoAdAsset.setClickThrough(clickThrough);
							}

							if(VideoClick.has("ClickTracking")) {
								ArrayList<String> clickTracking;

								if(videoAdAsset.getClickTracking() == null)
									clickTracking = new ArrayList<String>();
								else
									clickTracking = videoAdAsset.getClickTracking();

								if(VideoClick.get("ClickTracking") instanceof JSONObject) {
									clickTracking.add(VideoClick.getJSONObject("ClickTracking").optString("content"));
								} else if(VideoClick.get("ClickTracking") instanceof JSONArray) {
									for(int count = 0; count < VideoClick.getJSONArray("ClickTracking").length(); count++)
										clickTracking.add(contentAt(VideoClick.getJSONArray("ClickTracking"), count));
								} else {
									clickTracking.add(VideoClick.optString("ClickTracking"));
								}

								videoAdAsset.setClickTracking(clickTracking);
							}
						}


						if(Linear.has("MediaFiles")) {
							JSONArray MediaFile = null;

							// A MediaFiles element must contain MediaFile: get throws when it is
							// missing, and a value that is neither object nor array returns null,
							// dropping everything parsed so far.
							if(Linear.getJSONObject("MediaFiles").get("MediaFile") instanceof JSONObject) {
								MediaFile = new JSONArray();
								MediaFile.put(Linear.getJSONObject("MediaFiles").get("MediaFile"));
							} else if(Linear.getJSONObject("MediaFiles").get("MediaFile") instanceof JSONArray) {
								MediaFile = Linear.getJSONObject("MediaFiles").getJSONArray("MediaFile");
							} else {
								return null;
							}

							ArrayList<String> mediaFileList;

							if(videoAdAsset.getMediaFileList() == null)
								mediaFileList = new ArrayList<String>();
							else
								mediaFileList = videoAdAsset.getMediaFileList();

							for(int i=0; i<MediaFile.length(); i++)
								mediaFileList.add(MediaFile.getJSONObject(i).optString("content").trim());

							videoAdAsset.setMediaFileList(mediaFileList);
						}
					}
				}
			} else {
				// A VAST document without an Ad yields null, not an empty asset.
				return null;
			}

		} catch (JSONException e) {
			// Only JSONException is caught here; the message is logged and the trace printed
			// before returning null.
			AdMixerLog.e(e.getMessage());
			e.printStackTrace();
			return null;
		}

		return videoAdAsset;
	}

	/**
	 * The text of a repeated element: an object's "content" when the element has attributes, the
	 * plain string otherwise.
	 */
	private static String contentAt(JSONArray elements, int index) {
		// optJSONObject returns null for a plain string entry, which then is read directly with
		// optString.
		JSONObject element = elements.optJSONObject(index);
		return element != null ? element.optString("content") : elements.optString(index);
	}

		
	
}
