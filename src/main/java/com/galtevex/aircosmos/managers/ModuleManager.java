/*
 * Holds the module names parsed from a result's "modules" entry and answers case-insensitive
 * checks of whether a given Modules value's string form is among them.
 */
package com.galtevex.aircosmos.managers;

import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.galtevex.aircosmos.model.Modules;
import com.galtevex.aircosmos.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.List;

public class ModuleManager {
	private static ModuleManager _instance;
	
	private List<String> _modules;
	
	private ModuleManager(){
		super();
	}
	
	public static ModuleManager getInstance() {
		if (_instance == null) {
			_instance = new ModuleManager();
		}
		return _instance;
	}

	public void init(KACResult result) {
		try {
			Gson gson = new Gson();
			_modules = gson.fromJson(result.toMap()
					.get("modules").toString(),
					new TypeToken<Collection<String>>() {
					}.getType());
		} catch (Exception e) {
			// On failure _modules keeps its previous value, so before any successful init every
			// check returns false.
			Logger.l("Error initializing module manager");
		}
	}

	public boolean isModuleActive(Modules moduleName) {
		if (_modules != null && _modules.size() > 0) {
			for (String mod : _modules) {
				// Matching ignores case, so a stored "news" matches a value whose toString is
				// "NEWS".
				if (mod.equalsIgnoreCase(moduleName.toString())) {
					Logger.l("Module " + mod + " is active");
					return true;
				}
			}
		}
		return false;
	}
}
