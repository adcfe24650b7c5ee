// Stand-in for the Facebook Android SDK 3.x model.GraphUser: the profile of a signed-in user. The
// stand-in SDK knows one account, TEST_ACCOUNT.
package com.facebook.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GraphUser
{
	public static final GraphUser TEST_ACCOUNT = new GraphUser("100000000000001", "Test User", "test.user", "test.user@example.com");

	private final Map<String, Object> _fields = new HashMap<String, Object>();

	public GraphUser(String id, String name, String username, String email)
	{
		_fields.put("id", id);
		_fields.put("name", name);
		_fields.put("username", username);
		_fields.put("email", email);
	}

	public String getId()
	{
		return (String) _fields.get("id");
	}

	public String getName()
	{
		return (String) _fields.get("name");
	}

	public String getUsername()
	{
		return (String) _fields.get("username");
	}

	public Map<String, Object> asMap()
	{
		return Collections.unmodifiableMap(_fields);
	}
}
