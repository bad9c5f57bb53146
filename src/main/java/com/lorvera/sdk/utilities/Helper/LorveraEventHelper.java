package com.lorvera.sdk.utilities.Helper;

import com.lorvera.sdk.utilities.LorveraLogController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LorveraEventHelper is responsible for parsing event command URLs.
 *
 */

public class LorveraEventHelper {

	/**
	 * Parses the event command URL .
	 *
	 * @param commandUrl
	 *            the URL to be parsed
	 *
	 * @return If the URL is well formatted, a Map data structure with the
	 *         action command and values will be returned. Otherwise, null.
	 */

	public Map<String, String> parseCommandUrl(String commandUrl) {
		
		LorveraLogController.debug("[LorveraEventHelper] parseCommandUrl url :"+commandUrl);
		
		// parse event command and params
		String parsedCommand;
        // Drops the first 8 characters, so a commandUrl shorter than 8 throws
        // StringIndexOutOfBoundsException.
        String url = commandUrl.substring(8);
        Map<String, String> parsedParams = new HashMap<String, String>();
        
		int queryIndex = url.indexOf('?');

		if (queryIndex != -1) {
			parsedCommand = url.substring(0, queryIndex);
			String query = url.substring(queryIndex + 1);
			String[] parts = query.split("&");
			for (String part : parts) {
				// Parts without '=' are skipped. Values are not URL-decoded, and a repeated key
				// keeps its last value.
				int equalsIndex = part.indexOf('=');
				if (equalsIndex == -1) {
					continue;
				}
				String k = part.substring(0, equalsIndex);
                String v = part.substring(equalsIndex + 1);
				parsedParams.put(k, v);
            }
        } else {
        	parsedCommand = url;
        }
        
		// validate command
		if (!isKnownCommand(parsedCommand)) {
			LorveraLogController.debug("[LorveraEventHelper] parseCommandUrl " + commandUrl + " command "+parsedCommand +" is unknown");
			return null;
		}

		// validate parameters
		if (!hasRequiredParameters(parsedCommand, parsedParams)) {
			LorveraLogController.debug("[LorveraEventHelper] parseCommandUrl " + commandUrl + " command  URL"+commandUrl+" is missing parameters");
			return null;
		}

		Map<String, String> result = new HashMap<String, String>();
        // Set before putAll, so a query parameter named "command" replaces the parsed command.
        result.put("command", parsedCommand);
        result.putAll(parsedParams);
        return result;
	}

	private boolean isKnownCommand(String command) {
		List<String> knownCommands = Arrays.asList("close", "takePhoto");
		return knownCommands.contains(command);
	}

	private boolean hasRequiredParameters(String command,
			Map<String, String> parameters) {
		// Every known command passes this check, whatever parameters it carries.
		return true;
	}
}
