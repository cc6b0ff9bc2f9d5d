// Stand-in for the host (Fabric API): collects the entries a creative tab shows.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.item.Item;

/**
 * Unlike Fabric API, this stub has no register overload that takes a phase.
 */
public class FabricCreativeModeTabOutput {
    private final List<Item> items = new ArrayList<>();

    public void accept(Item item) {
        items.add(item);
    }

    /** Host-side: the entries accepted so far, in order. */
    public List<Item> items() {
        return Collections.unmodifiableList(items);
    }
}
