/*
 * Holds the shared vocabulary of a logger as public constants: string keys for log fields,
 * category and event names, integer status codes numbered like HTTP statuses, and protocol labels.
 * The string and int constants are all initialized from literals, so they are compile-time
 * constants that Java copies into each class that reads them, and changing a value needs those
 * classes recompiled. The three arrays at the end work differently: each element is computed at
 * run time by calling Base64.insert or FileChunk.getChars on a string literal and an integer. All
 * three arrays are filled together during class initialization, which the first read of any array
 * triggers.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Declares no methods and no constructor, so only the implicit public no-argument constructor
 * exists, and every member is a public static field read through the class name without an
 * instance.
 */
public class WMSLoggerIDs
{

	/**
	 * List of field IDs for logging
	 */
	public static final String	FD_x_event												= "x-event";
	/**
	 * Like every field key here, this value uses the hyphenated prefixes of the W3C extended log
	 * format: c- for client, s- for server, cs- and sc- for the two directions, and x- for fields
	 * outside that standard set.
	 */
	public static final String	FD_x_category											= "x-category";
	public static final String	FD_date														= "date";
	public static final String	FD_time														= "time";
	public static final String	FD_tz															= "tz";
	public static final String	FD_x_ctx													= "x-ctx";
	public static final String	FD_x_ctx_override									= "x-ctx-override";
	public static final String	FD_x_vhost												= "x-vhost";
	public static final String	FD_x_app													= "x-app";
	public static final String	FD_x_appinst											= "x-appinst";
	public static final String	FD_c_ip														= "c-ip";
	public static final String	FD_c_proto												= "c-proto";
	public static final String	FD_s_uri													= "s-uri";
	public static final String	FD_c_referrer											= "c-referrer";
	public static final String	FD_c_user_agent										= "c-user-agent";
	public static final String	FD_c_client_id										= "c-client-id";
	/**
	 * cs-bytes and sc-bytes differ only in their direction prefix, so passing one constant where
	 * the other belongs swaps the two byte counts without any error.
	 */
	public static final String	FD_cs_bytes												= "cs-bytes";
	public static final String	FD_sc_bytes												= "sc-bytes";
	public static final String	FD_x_sname												= "x-sname";
	public static final String	FD_x_file_size										= "x-file-size";
	public static final String	FD_x_file_length									= "x-file-length";
	public static final String	FD_x_spos													= "x-spos";
	/**
	 * These stream byte keys follow the same direction rule as cs-bytes and sc-bytes above.
	 */
	public static final String	FD_cs_stream_bytes								= "cs-stream-bytes";
	public static final String	FD_sc_stream_bytes								= "sc-stream-bytes";
	public static final String	FD_s_ip														= "s-ip";
	public static final String	FD_x_duration											= "x-duration";
	public static final String	FD_x_status												= "x-status";
	public static final String	FD_cs_uri_stem										= "cs-uri-stem";
	public static final String	FD_cs_uri_query										= "cs-uri-query";
	public static final String	FD_x_sname_query									= "x-sname-query";
	public static final String	FD_x_file_name										= "x-file-name";
	public static final String	FD_x_file_ext											= "x-file-ext";
	public static final String	FD_x_suri_query										= "x-suri-query";
	public static final String	FD_x_suri_stem										= "x-suri-stem";
	public static final String	FD_x_suri													= "x-suri";
	public static final String	FD_x_severity											= "x-severity";
	public static final String	FD_x_comment											= "x-comment";
	public static final String	FD_s_port													= "s-port";
	public static final String	FD_x_stream_id										= "x-stream-id";

	/**
	 * List of categories
	 */
	public static final String	CAT_server								= "server";
	/**
	 * Category values are single lowercase words with no hyphens, unlike the field keys above.
	 */
	public static final String	CAT_vhost									= "vhost";
	public static final String	CAT_application						= "application";
	public static final String	CAT_session								= "session";
	public static final String	CAT_stream								= "stream";
	public static final String	CAT_rtsp									= "rtsp";
	public static final String	CAT_cupertino							= "cupertino";
	public static final String	CAT_sanjose								= "sanjose";
	public static final String	CAT_smoothstreaming				= "smoothstreaming";
	public static final String	CAT_dvrchunk							= "dvrchunk";
	public static final String	CAT_webm									= "webm";
	public static final String	CAT_transcoder						= "transcoder";
	public static final String	CAT_mpegdash							= "mpegdash";

	/**
	 * List of events
	 */
	public static final String	EVT_connect_pending				= "connect-pending";
	public static final String	EVT_connect								= "connect";
	public static final String	EVT_connect_burst					= "connect-burst";
	public static final String	EVT_disconnect						= "disconnect";
	public static final String	EVT_publish								= "publish";
	public static final String	EVT_unpublish							= "unpublish";
	public static final String	EVT_play									= "play";
	public static final String	EVT_pause									= "pause";
	public static final String	EVT_setbuffertime					= "setbuffertime";
	public static final String	EVT_create								= "create";
	public static final String	EVT_destroy								= "destroy";
	public static final String	EVT_setstreamtype					= "setstreamtype";
	public static final String	EVT_unpause								= "unpause";
	public static final String	EVT_seek									= "seek";
	public static final String	EVT_stop									= "stop";
	public static final String	EVT_record								= "record";
	public static final String	EVT_recordstop						= "recordstop";
	public static final String	EVT_server_start					= "server-start";
	public static final String	EVT_server_stop						= "server-stop";
	public static final String	EVT_vhost_start						= "vhost-start";
	public static final String	EVT_vhost_stop						= "vhost-stop";
	public static final String	EVT_app_start							= "app-start";
	public static final String	EVT_app_stop							= "app-stop";
	public static final String	EVT_comment								= "comment";
	public static final String	EVT_announce							= "announce";
	public static final String	EVT_describe							= "describe";
	/**
	 * From here on the constant names drop hyphens that the values keep: EVT_decoderaudiostart
	 * holds "decoder-audio-start". Matching logged text therefore needs the value, not a string
	 * built from the name.
	 */
	public static final String	EVT_decoderaudiostart			= "decoder-audio-start";
	public static final String	EVT_decoderaudiostop			= "decoder-audio-stop";
	public static final String	EVT_decodervideostart			= "decoder-video-start";
	public static final String	EVT_decodervideostop			= "decoder-video-stop";
	public static final String	EVT_encoderaudiostart			= "encoder-audio-start";
	public static final String	EVT_encoderaudiostop			= "encoder-audio-stop";
	public static final String	EVT_encodervideostart			= "encoder-video-start";
	public static final String	EVT_encodervideostop			= "encoder-video-stop";

	/**
	 * This is the only CTRL-prefixed constant, and unlike the other values it keeps an uppercase
	 * prefix inside the string itself.
	 */
	public static final String	CTRL_playlist_node				= "CTRL-playlist-node";

	/**
	 * List of HTTP-style status codes for logging
	 */
	public static final int			STAT_connect_pending_wating							= 100;
	/**
	 * Status codes are grouped by operation, and numbers repeat across groups: 200 is the success
	 * value for connect, play, publish, stop and general. A logged number therefore only has a
	 * meaning together with the event it belongs to.
	 */
	public static final int			STAT_connect_successful									= 200;
	public static final int			STAT_connect_application_not_available	= 302;
	public static final int			STAT_connect_unknown_protocol						= 400;
	public static final int			STAT_connect_rejected_by_application		= 401;
	public static final int			STAT_connect_rejected_by_module					= 403;
	public static final int			STAT_connect_application_not_found			= 404;
	/**
	 * 409 is used here for a resource limit and again for STAT_publish_in_use, so the code alone
	 * does not tell the two apart.
	 */
	public static final int			STAT_connect_resource_limit							= 409;
	public static final int			STAT_connect_license_limit							= 413;
	/**
	 * This has the same value, 302, as STAT_connect_application_not_available, so a reader of the
	 * log cannot tell these two outcomes apart by code.
	 */
	public static final int			STAT_connect_redirect										= 302;
	public static final int			STAT_connect_internal_error							= 500;
	public static final int			STAT_connect_bad_gateway								= 502;
	public static final int			STAT_connect_service_unavailable				= 503;

	public static final int			STAT_play_successful										= 200;
	public static final int			STAT_play_bad_request										= 400;
	public static final int			STAT_play_rejected_by_application				= 401;
	public static final int			STAT_play_rejected_by_module						= 403;
	public static final int			STAT_play_stream_not_found							= 404;
	public static final int			STAT_play_unsupported_media_type				= 415;
	public static final int			STAT_play_internal_error								= 500;

	public static final int			STAT_publish_successful 								= 200;
	public static final int			STAT_publish_bad_request 								= 400;
	public static final int			STAT_publish_rejected_by_application		= 401;
	public static final int			STAT_publish_in_use 										= 409;
	public static final int			STAT_publish_unsupported_media_type			= 415;
	public static final int			STAT_publish_internal_error 						= 500;

	public static final int			STAT_stop_successful										= 200;
	/**
	 * 408 is the only stop code other than success, and it is tied to a client disconnect.
	 */
	public static final int			STAT_stop_client_disconnect							= 408;
	
	public static final int			STAT_general_successful									= 200;
	/**
	 * These two general codes share their numbers with the success and internal-error codes of the
	 * specific groups above.
	 */
	public static final int			STAT_general_internal_error 						= 500;

	// Protocol types
	/**
	 * List of protocols for logging
	 */
	public static final String	PROTO_RTMP								= "rtmp";
	public static final String	PROTO_RTMPS								= "rtmps";
	/**
	 * The values for the tunneled variants RTMPT, RTMPTS and RTMPTE carry a " (HTTP-1.1)" suffix.
	 * A comparison against plain "rtmpt" will therefore not match.
	 */
	public static final String	PROTO_RTMPT								= "rtmpt (HTTP-1.1)";
	public static final String	PROTO_RTMPTS							= "rtmpts (HTTP-1.1)";
	public static final String	PROTO_RTMPE								= "rtmpe";
	public static final String	PROTO_RTMPTE							= "rtmpte (HTTP-1.1)";

	public static final String	PROTO_RTSP								= "rtsp";

	/**
	 * HTTP labels put the delivery format in parentheses after the scheme. The dvr-chunk
	 * constant's value says only "dvr", so its text differs from CAT_dvrchunk.
	 */
	public static final String	PROTO_HTTPSTREAMER				= "http (streamer)";
	public static final String	PROTO_HTTPCUPERTINO				= "http (cupertino)";
	public static final String	PROTO_HTTPSMOOTH					= "http (smooth)";
	public static final String	PROTO_HTTPSANJOSE					= "http (sanjose)";
	public static final String	PROTO_HTTPDVRCHUNK				= "http (dvr)";

	/**
	 * Each https label pairs with one http label above and has the same text in parentheses, so
	 * the two differ only in the scheme word.
	 */
	public static final String	PROTO_HTTPSSTREAMER				= "https (streamer)";
	public static final String	PROTO_HTTPSCUPERTINO			= "https (cupertino)";
	public static final String	PROTO_HTTPSSMOOTH					= "https (smooth)";
	public static final String	PROTO_HTTPSSANJOSE				= "https (sanjose)";
	public static final String	PROTO_HTTPSDVRCHUNK				= "https (dvr)";

	/**
	 * Each element is a method result computed during class initialization, not a compile-time
	 * constant, so the values are not copied into other classes. The integer arguments are
	 * ordinary int arithmetic: 1571 / 251 gives 6 by integer division, and -50 - -2 gives -48. The
	 * array holds 37 elements. final fixes only the reference, so any caller can still replace an
	 * element, and every later reader sees the change.
	 */
	public final static String[] FD_ALL = new String[] { Base64.insert("3a(8*>%", 9 * 51),
			Base64.insert("1g(-9+(?#+", 80 + 25),
			Base64.insert("40&6", -50 - -2),
			Base64.insert("plkb", 10 - 6),
			Base64.insert("94", 41 * 37),
			FileChunk.getChars(40 + 103, "w=rfk"),
			FileChunk.getChars(-57 - 3, "<h0/':>"),
			Base64.insert("o5xjk", 9 * 31),
			Base64.insert("o5xjkusmk", 117 + 34),
			Base64.insert("b/jt", 63 * 31),
			Base64.insert("6{'*6.4", 60 + 57),
			FileChunk.getChars(-26 - 20, "!~!'?"),
			Base64.insert(";t(>:8,-%3", 13 + 75),
			FileChunk.getChars(-66 - -41, "$e<9.>`/(5?&"),
			FileChunk.getChars(45 * 17, ">s<lhgmp(oc"),
			Base64.insert("*9f.4:*#", -59 - -4),
			FileChunk.getChars(1571 / 251, "ud%ks\u007fi~"),
			FileChunk.getChars(1115 / 207, "}+tfhgn"),
			FileChunk.getChars(29 * 55, "c1{ws%l1*> "),
			FileChunk.getChars(96 - 5, "#q;73%l.&*\"2/"),
			Base64.insert("/u**4/", 7 * 49),
			Base64.insert("0'x%#*<;6q?'+%2", 35 * 17),
			FileChunk.getChars(-28 - 56, "\u007fn#|dcwry8tnl|i"),
			FileChunk.getChars(336 / 79, "w(ow"),
			FileChunk.getChars(59 * 29, "w=ugaua\u007fxv"),
			FileChunk.getChars(61 * 61, "q'xxlzzc"),
			FileChunk.getChars(-11 - 8, ".=b%#;~'!3:"),
			FileChunk.getChars(43 - -46, ":)v)/7r14'1="),
			FileChunk.getChars(43 * 61, "gm2,\") k6=,82"),
			Base64.insert("k9s\u007f{}4tzqx", 47 * 61),
			FileChunk.getChars(48 + 83, "{)cokm$osx"),
			Base64.insert("{)vsua${~i\u007fw", 475 / 138),
			Base64.insert("}+t}{c&\u007fykb", 1460 / 245),
			FileChunk.getChars(52 + 48, "<h52: "),
			Base64.insert("s!~kyuc{gm", 92 - 81),
			FileChunk.getChars(92 + 11, "?e*%&!( ;"),
			Base64.insert("1n4*43", -33 - 29) };

	/**
	 * Built the same way as FD_ALL, with 12 elements. Here 1295 / 189 gives 6, 917 / 252 gives 3
	 * and -4 - -39 gives 35.
	 */
	public final static String[] CAT_ALL = new String[] { Base64.insert("ubz\u007foy", 1295 / 189),
			Base64.insert(")(.17", 27 * 13),
			Base64.insert("|nolhabplii", 7 * 59),
			Base64.insert("pavungg", -4 - -39),
			Base64.insert("xx\u007fkn}", 61 * 7),
			FileChunk.getChars(-51 - 13, "2513"),
			Base64.insert("/8>*\"%;=;", 57 - -19),
			Base64.insert("6+('=\"88?+.=8<4", 39 * 19),
			Base64.insert("grweo}ga", 917 / 252),
			FileChunk.getChars(-18 - -22, "s`dj"),
			FileChunk.getChars(11 + 18, "il~nral``t"),
			Base64.insert("`~jwus`|", 21 * 25) };

	/**
	 * 34 elements, filled left to right like the arrays above, where 722 / 139 gives 5 and 325 /
	 * 73 gives 4. If any call in these three initializers throws, class initialization fails with
	 * ExceptionInInitializerError. After that, any further use of the class fails with
	 * NoClassDefFoundError, including reads of the arrays and creating an instance.
	 */
	public final static String[] EVT_ALL = new String[] { FileChunk.getChars(23 * 19, "vyyv|yo1m{q$(,$"),
			FileChunk.getChars(-27 - -20, ":5528=+"),
			FileChunk.getChars(722 / 139, "fiifli\u007f!o{}ce"),
			FileChunk.getChars(3 * 33, "'-6%(&'/(8"),
			FileChunk.getChars(325 / 73, "tpdkazb"),
			FileChunk.getChars(89 - 15, "?%<8,#9\":"),
			FileChunk.getChars(20 + 96, "$97."),
			FileChunk.getChars(19 * 53, "?1$!6"),
			FileChunk.getChars(557 / 88, "sixh\u007fxi"),
			Base64.insert(" 10=", 59 + 24),
			Base64.insert("xxb~", 5 - -6),
			FileChunk.getChars(42 + 101, "}ur}ap"),
			Base64.insert("wcdg{nxxb~", 74 - 69),
			FileChunk.getChars(209 / 46, "w`tqm{'xxl|{"),
			FileChunk.getChars(29 * 17, ">+=&4 ~'!9'"),
			FileChunk.getChars(35 * 53, "i(.17i62&:="),
			FileChunk.getChars(45 - 20, "ortoi3ltnr"),
			FileChunk.getChars(53 - 7, "o\u007f`<agugb"),
			Base64.insert("qab>gayg", 4 + 12),
			Base64.insert("&)*%,$?", -26 - 33),
			Base64.insert("0!1$2.//98$#*", -53 - 8),
			Base64.insert("`v`gsm", 33 * 35),
			Base64.insert("13$,+5\"", 53 * 33),
			Base64.insert("2'7714\")$>2<(", 10 - 41),
			FileChunk.getChars(27 - -18, "l`a\u007fd|pq"),
			FileChunk.getChars(494 / 76, "bb{jxbnh"),
			Base64.insert("570;13%u8/?52s,t`pw", 5 + 108),
			FileChunk.getChars(11 + 8, "wqvys}k7ziywp-rvlt"),
			Base64.insert("/).!+5#\u007f%=138u*.:.)", 13 * 55),
			Base64.insert("#-*%/)?c9957<y&\"8(", 85 - 14),
			FileChunk.getChars(46 - -8, "sy{v~~n0\u007fj$(-n71'5<"),
			FileChunk.getChars(764 / 122, "cikfnn~ oztx}>gayg"),
			Base64.insert("j~r}wqg;aq}\u007ft1nj~25", 40 - -7),
			FileChunk.getChars(124 + 1, "80<oegq)socmf'xxb~") };

}
