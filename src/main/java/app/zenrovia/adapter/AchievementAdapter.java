/*
 * Shows one row per CategoryStats item, with the category's icon and name plus the achievement
 * rank. The constructor copies the given collection into a new ArrayList for the adapter. getView
 * reuses a recycled row when one is given, otherwise makeView inflates a row and caches its child
 * views in a ViewHolder tag. Each bind then looks up the icon and name by category id through
 * CategoryIconResource.
 */
package app.zenrovia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.zenrovia.R;
import app.zenrovia.network.dto.CategoryStats;
import app.zenrovia.util.CategoryIconResource;

import java.util.ArrayList;
import java.util.Collection;

public class AchievementAdapter extends ArrayAdapter<CategoryStats> {

    public AchievementAdapter(Context context, Collection<CategoryStats> values) {
        // Copying into a new ArrayList gives the adapter its own list, so it can add or remove
        // items without touching the caller's collection.
        super(context, R.layout.item_achievements, new ArrayList(values));
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = makeView();
        }

        // Every row from makeView carries a ViewHolder tag, so the cast is valid for both fresh
        // and recycled rows.
        ViewHolder holder = (ViewHolder) convertView.getTag();

        // Get the data item for this position
        CategoryStats stats = getItem(position);

        // A new CategoryIconResource is set up on each bind, and setContext runs before any
        // lookup.
        CategoryIconResource cir = new CategoryIconResource();
        cir.setContext(getContext());
        holder.icon.setImageResource(cir.profileCategoriesColor(stats.getCategoryId()));
        holder.category.setText(cir.nameCategories(stats.getCategoryId()));
        holder.rank.setText(stats.getAchievementRank());

        return convertView;
    }

    private View makeView() {
        // The row is inflated without a parent, so its layout params are not taken from the list.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_achievements, null);

        ViewHolder h = new ViewHolder();
        h.icon = (ImageView) view.findViewById(R.id.image_icon);
        h.category = (TextView) view.findViewById(R.id.text_category);
        h.rank = (TextView) view.findViewById(R.id.text_rank);
        view.setTag(h);

        return view;
    }


    private class ViewHolder {
        ImageView icon;
        TextView category;
        TextView rank;
    }
}
