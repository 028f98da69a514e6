package com.sap.b1i.xcellerator;

import com.sap.b1i.adapter.smte.SmteAdapter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The program's start. It plays the host framework, which can't be had here: it loads the adapter with instance
 * settings, calls it with one mail request, redoes that call as the host does, and pings the server.
 * Arguments: the instance settings (.properties) and the mail request (.xml).
 */
public class HostExample {

	public static void main(String[] args) throws Exception {
		AdapterProperties settings = new AdapterProperties();
		try (InputStream in = new FileInputStream(args[0])) {
			settings.load(in);
		}
		String payload = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);

		SmteAdapter adapter = new SmteAdapter();
		System.out.println(adapter.adapterName() + " " + adapter.getVersion());
		final Object[] redoInfo = new Object[1];
		adapter.afterCreate(new AdapterProperties(), settings, (redo, undo) -> redoInfo[0] = redo, ".");

		StringBuilder reply = new StringBuilder();
		adapter.call(new SPLTAdapterInputStream(payload), new SPLTAdapterOutputStream(reply), new IPOStepURI(), null, 0);
		System.out.println("call: " + reply);

		try {
			adapter.redo(redoInfo[0]);
			System.out.println("redo: " + (redoInfo[0] == null ? "nothing to send" : "the mail went to the server"));
		} catch (RuntimeException e) {
			System.out.println("redo failed: " + e);
		}

		System.out.println("ping: " + adapter.ping(new AdapterProperties(), settings, "."));
	}
}
