/*
 * Sends JSON commands over the app's shared WebSocket held on Main.instance, each as a handler,
 * command and data triple. The outcome goes to an optional completion: null when sendText returns
 * without throwing, or the throwable when there is no socket or sending fails. The public methods
 * differ only in the handler, command and payload they pack.
 */
package com.mitato.vamos.tool;

import com.google.gson.annotations.SerializedName;
import com.mitato.vamos.activity.Main;
import com.mitato.vamos.main.MainModel;
import com.mitato.vamos.model.both.SubscribeLocationSearch;
import com.mitato.vamos.model.input.LocationDto;
import com.neovisionaries.ws.client.WebSocket;

import java.io.IOException;

public class WS {
	private static void sendSafety(Request request, API.Completion<Throwable> completion) {
		try {
			// The socket is read once into a local, so the null check and the send use the same
			// reference.
			WebSocket webSocket = Main.instance.webSocket;
			if (webSocket != null) {
				webSocket.sendText(request.toJson());
			} else {
				throw new IOException("WebSocket is NULL!");
			}
		} catch (Throwable e) {
			callCompletion(e, completion);
			return;
		}
		// Called outside the try, so a completion that throws is not called again as a failure.
		callCompletion(null, completion);
	}
	
	private static void callCompletion(Throwable throwable, API.Completion<Throwable> completion) {
		if (completion != null) {
			completion.onComplete(throwable);
		}
	}
	
	public static void setLocation(LocationDto locationDto, API.Completion<Throwable> completion) {
		// The completion is wrapped in a lambda routed through callCompletion, so a null
		// completion from the caller is skipped rather than called.
		sendSafety(new Request("location", "setLocation", locationDto), e -> callCompletion(e, completion));
	}
	
	public static void onUpdate(String controllerName, int id, API.Completion<Throwable> completion) {
		// The id goes as the data field alone, a bare number.
		sendSafety(new Request(controllerName, "onUpdate", id), e -> callCompletion(e, completion));
	}
	
	public static class Trip {
		public static void searchTripLikeCustomer(SubscribeLocationSearch search, API.Completion<Throwable> completion) {
			sendSafety(new Request("trip", "searchTripLikeCustomer", search), e -> callCompletion(e, completion));
		}
		
		public static void searchTripLikeDriver(SubscribeLocationSearch search, API.Completion<Throwable> completion) {
			sendSafety(new Request("trip", "searchTripLikeDriver", search), e -> callCompletion(e, completion));
		}
		
		public static void onSynchronize(String roleTrip, API.Completion<Throwable> completion) {
			sendSafety(new Request("trip", "onSynchronize", roleTrip), e -> callCompletion(e, completion));
		}
	}
	
	public static class Chat {
		public static class Typing {
			public static void set(boolean state, API.Completion<Throwable> completion) {
				// Typing data is a plain string such as set:true, or get:42 for chat 42, not a
				// JSON object.
				sendSafety(new Request("chat", "typing", "set:" + state), e -> callCompletion(e, completion));
			}
			
			public static void get(int chatId, API.Completion<Throwable> completion) {
				sendSafety(new Request("chat", "typing", "get:" + chatId), e -> callCompletion(e, completion));
			}
		}
		
		public static void reading(int messageId, API.Completion<Throwable> completion) {
			sendSafety(new Request("chat", "reading", messageId), e -> callCompletion(e, completion));
		}
	}
	
	/**
	 * The Gson SerializedName annotations fix the JSON keys handler, command and data.
	 */
	private static class Request extends MainModel {
		@SerializedName("handler")
		public String handler;
		
		@SerializedName("command")
		public String command;
		
		@SerializedName("data")
		public Object data;
		
		
		public Request(String handler, String command, Object data) {
			this.handler = handler;
			this.command = command;
			this.data = data;
		}
	}
	
}
