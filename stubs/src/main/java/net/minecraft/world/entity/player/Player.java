// Stand-in for net.minecraft.world.entity.player.Player: holds only what vectoritems calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.Stat;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final String playerName;
    public int experienceLevel, totalExperience;
    public float experienceProgress;
    private int score, containerCounter;
    public AbstractContainerMenu containerMenu;
    /** Stats and recipes the player was given (the stand-in's record). */
    public final Map<Object, Integer> stats = new HashMap<>();
    public final List<RecipeHolder<?>> knownRecipes = new ArrayList<>();

    protected Player(Level level, java.util.UUID id, String name) {
        super(EntityType.PLAYER, level);
        this.uuid = id;
        this.playerName = name;
    }

    @Override public Component getName() { return Component.literal(playerName); }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public int getScore() { return score; }
    public boolean isCreative() { return abilities.instabuild; }
    /** Creative: may build instantly and fly. */
    public void setCreative(boolean b) { abilities.instabuild = b; abilities.mayfly = b; abilities.invulnerable = b; }
    @Override public float getEyeHeight() { return isShiftKeyDown() ? 1.27F : 1.62F; }
    @Override public float getBbHeight() { return isShiftKeyDown() ? 1.5F : 1.8F; }

    public abstract void displayClientMessage(Component message, boolean actionBar);

    public void awardStat(ResourceLocation stat) { stats.merge(stat, 1, Integer::sum); }
    public void awardStat(Stat<?> stat, int n) { stats.merge(stat, n, Integer::sum); }
    public int awardRecipes(Collection<RecipeHolder<?>> recipes) {
        int n = 0;
        for (RecipeHolder<?> r : recipes) if (!knownRecipes.contains(r)) { knownRecipes.add(r); n++; }
        return n;
    }

    /** Opens a menu from the provider; the stand-in keeps it as the open container. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        // Unlike the game's server player, no menu packet is sent and no previously open menu is
        // closed first.
        containerMenu = provider.createMenu(containerCounter, inventory, this);
        return containerMenu == null ? OptionalInt.empty() : OptionalInt.of(containerCounter);
    }
    /**
     * Sets the open menu to null, where the game falls back to the player's inventory menu.
     */
    public void closeContainer() { containerMenu = null; }

    /** Throws a stack out in front of the player; null when empty. */
    public ItemEntity drop(ItemStack stack, boolean randomly) {
        if (stack.isEmpty()) return null;
        ItemEntity e = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        e.setPickUpDelay(40);
        // The randomly argument is ignored here; the game throws the stack in a random direction
        // when it is true and adds a small random spread otherwise.
        Vec3 look = getLookAngle().scale(0.3);
        e.setDeltaMovement(look.x, look.y + 0.1, look.z);
        if (!level().isClientSide) level().addFreshEntity(e);
        return e;
    }

    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(state);
    }

    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag t) {
        super.addAdditionalSaveData(t);
        t.putInt("SelectedItemSlot", inventory.selected);
        net.minecraft.nbt.CompoundTag inv = new net.minecraft.nbt.CompoundTag();
        net.minecraft.world.ContainerHelper.saveAllItems(inv, inventory.items, net.minecraft.core.RegistryAccess.EMPTY);
        t.put("Inventory", inv);
        t.putBoolean("Creative", isCreative());
    }
    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag t) {
        super.readAdditionalSaveData(t);
        inventory.selected = t.getInt("SelectedItemSlot");
        for (int i = 0; i < inventory.items.size(); i++) inventory.items.set(i, ItemStack.EMPTY);
        net.minecraft.world.ContainerHelper.loadAllItems(t.getCompound("Inventory"), inventory.items, net.minecraft.core.RegistryAccess.EMPTY);
        setCreative(t.getBoolean("Creative"));
    }
}
