/*
 * Array adapter that shows available users as rows, each with a full name and an avatar bitmap
 * already held on the item.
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
import app.zenrovia.network.dto.UserAvailabilityDTO;

import java.util.List;

public class UserAvailabilityAdapter extends ArrayAdapter<UserAvailabilityDTO> {

    public UserAvailabilityAdapter(Context context, List<UserAvailabilityDTO> availableUsers) {
        // The resource id 0 is never used for inflation, since getView inflates item_user itself.
        super(context, 0, availableUsers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserAvailabilityDTO user = getItem(position);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_user, null);

        final TextView userName = (TextView) view.findViewById(R.id.text_username);
        final ImageView userAvatar = (ImageView) view.findViewById(R.id.image_user_icon);

        // Users without a loaded avatar bitmap show the grey anonymous icon.
        if (user.getLoadedUserAvatar() == null) {
            userAvatar.setImageResource(R.drawable.anon_user_grey);
        } else {
            userAvatar.setImageBitmap(user.getLoadedUserAvatar());
        }

        // First and last name are joined by one space, e.g. Ana and Ruiz give "Ana Ruiz".
        userName.setText(user.getFirstName() + " " + user.getLastName());

        return view;
    }
}
