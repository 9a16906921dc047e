// Stand-in for net.minecraft.world.item.crafting.RecipeManager: holds only what vectoritems calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.Level;

/** The recipes a server knows, searched in the order they were added. */
public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    /**
     * Only this stub has add; the public class fills its recipes from loaded data.
     */
    public void add(RecipeHolder<?> r) { recipes.add(r); }

    @SuppressWarnings("unchecked")
    public <I, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<?> r : recipes)
            if (r.value().getType() == type && ((Recipe<I>) r.value()).matches(input, level)) return Optional.of((RecipeHolder<T>) r);
        return Optional.empty();
    }

    /** A lookup that tries the last match first. */
    public static <I, T extends Recipe<I>> CachedCheck<I, T> createCheck(RecipeType<T> type) {
        return new CachedCheck<>() {
            private RecipeHolder<T> last;
            @Override public Optional<RecipeHolder<T>> getRecipeFor(I input, Level level) {
                if (last != null && last.value().matches(input, level)) return Optional.of(last);
                Optional<RecipeHolder<T>> r = level.getRecipeManager().getRecipeFor(type, input, level);
                r.ifPresent(h -> last = h);
                return r;
            }
        };
    }

    public interface CachedCheck<I, T extends Recipe<I>> {
        Optional<RecipeHolder<T>> getRecipeFor(I input, Level level);
    }
}
