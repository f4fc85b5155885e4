package com.torlavex.cs.lifecycle.icon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out icons so that different attributes get different icons while the supply lasts;
 * after that it starts again from the first. The same attribute always gets the same icon.
 */
public class UniqueIconPicker
{
    private final List<String> icons;
    private final Map<String, String> picked = new HashMap<String, String>();
    private int next = 0;

    public UniqueIconPicker(List<String> icons)
    {
        this.icons = new ArrayList<String>(icons);
    }

    public String nextIcon(String attributeName)
    {
        String icon = picked.get(attributeName);
        if (icon == null)
        {
            icon = icons.get(next % icons.size());
            next++;
            picked.put(attributeName, icon);
        }
        return icon;
    }
}
