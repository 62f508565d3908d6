/*
 * Groups integer message-type codes by protocol into nested classes, so one code is read as, for
 * example, MessageTypes.Core.OpenSession. The same name can carry a different number in different
 * groups: ChannelStreaming.ChannelMetadata is 2 while ChannelDataFrame.ChannelMetadata is 0. A
 * code therefore only means something together with its protocol. Several constants in one group
 * also share the value 0, so a 0 cannot be mapped back to a single name.
 */
package net.elsaza.liverig.talvitro.etp.protocol;

public class MessageTypes
	{
		/**
		 * These codes are final, so they are compile-time constants that can be used as switch
		 * case labels.
		 */
		public static class Core
		{
			public final static int RequestSession = 1; // Sent by a client to request a session
			public final static int OpenSession = 2; // Sent by a server to open a session
			public final static int CloseSession = 5; // Sent by a client to indicate that session is closing
			public final static int RenewSecurityToken = 6; // Sent by a client to replace existing security token
			public final static int ProtocolException = 1000; // Sent by either server or client. Indicates that the last message could not be processed.
			/**
			 * Acknowledge sits at 1001, next to ProtocolException, outside the low range used by
			 * the session messages.
			 */
			public final static int Acknowledge = 1001;
		}

		/**
		 * Unlike Core, the fields from here on are static but not final, so any code can reassign
		 * them at runtime. They also cannot serve as switch case labels.
		 */
		public static class ChannelStreaming
		{
			/**
			 * Start and the codes below are plain ints; no number is used for 7, so ChannelRemove
			 * follows ChannelDataChange with a gap.
			 */
			public static int Start = 0;
			public static int ChannelDescribe = 1; // Used to retrieve metadata for one or more channels
			public static int ChannelMetadata = 2; // Returned by the server in response to ChannelDescribe
			public static int ChannelData = 3; // Sent by the server to stream Channel data
			public static int ChannelStreamingStart = 4; // Sent by the client to start streaming data
			public static int ChannelStreamingStop = 5; // Sent by the client to stop streaming data 
			public static int ChannelDataChange = 6; // Sent by the server when a range of data in a channel is modified
			public static int ChannelRemove = 8; // Sent by the server to indicate that a channel is no longer available
			public static int ChannelRangeRequest = 9; // Used to request data for one or more channels in a time range
			public static int ChannelStatusChange = 10; // Sent by the server to notify a client of a change in Channel status

		}

		/**
		 * Three of this group's four codes are 0, so comparing a received code with any one of
		 * them also matches the other two.
		 */
		public static class ChannelDataFrame
		{
			public static int RequestChannelData = 1; // Used to request data for one or more channels within a specified time range
			public static int ChannelNotUsed = 0;
			public static int ChannelMetadata = 0;

			public static int ChannelDataFrameSet = 0;
		}

		/**
		 * Discovery pairs a request (1) with its response (2).
		 */
		public static class Discovery
		{
			public static int GetResources = 1; // Sent by the client to send a query for Resources
			public static int GetResourcesResponse = 2; // Sent by the server in response to a GetResources message
		}

		/**
		 * PutObject and DeleteObject are both 0 here, so they compare equal to each other.
		 */
		public static class Store
		{
			public static int GetObject = 1; // Used to request object data by providing a URI
			public static int PutObject = 0; // Used to put an object on the server
			public static int DeleteObject = 0; // Used to delete an object from the server
			public static int Object = 4; // Sent by the server in response to a GetObject message and returns the data for a requested object
		}

		/**
		 * Only NotificationRequest has a non-zero code; the other three share 0.
		 */
		public static class StoreNotification
		{
			public static int NotificationRequest = 1; // Sent by a client to subscribe to store changes
			public static int ChangeNotification = 0; // Sent by the server when an object changes
			public static int DeleteNotification = 0; // Sent by the server when an object is deleted
			public static int CancelNotification = 0; // Sent by the client to cancel a NotificationRequest
		}

		/**
		 * All codes except GrowingObjectDelete are 0.
		 */
		public static class GrowingObject
		{
			public static int GrowingObjectDelete = 1;
			public static int GrowingObjectDeleteRange = 0;
			public static int GrowingObjectGet = 0;
			public static int GrowingObjectGetRange = 0;
			public static int GrowingObjectPut = 0;
			public static int ObjectFragment = 0;
		}

		/**
		 * The field DataArray has the same name as its enclosing class, so it is read as
		 * MessageTypes.DataArray.DataArray.
		 */
		public static class DataArray
		{
			public static int DataArray = 1;
			public static int GetDataArray = 0;
			public static int GetDataArraySlice = 0;
			public static int PutDataArray = 0;
			public static int PutDataArraySlice = 0;
		}
	}
