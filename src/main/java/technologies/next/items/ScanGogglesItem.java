package technologies.next.items;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;

/** Scan goggles: a helmet-slot armour piece with no protection. Wearing it turns on the
 *  client's ASSAY read-out and the storage gauges. */
public class ScanGogglesItem extends ArmorItem {

    public ScanGogglesItem(Holder<ArmorMaterial> material, ArmorItem.Type type, Properties settings) {
        super(material, type, settings);
    }
}
