/*
 * Fetches the list of available users from the server on a loader thread. It drops users without a
 * current location, loads each remaining user's avatar as a 90x90 circular bitmap, and sorts the
 * users by distance from a position stored in the default SharedPreferences. It reloads on every
 * start, cancels on stop and reset, and drops results that arrive while the loader is stopped or
 * reset.
 */
package app.zenrovia.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import app.zenrovia.R;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.dto.UserAvailabilityDTO;
import app.zenrovia.util.PicassoCircleTransform;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserAvailabilityLoader extends AsyncTaskLoader<List<UserAvailabilityDTO>> {
    public UserAvailabilityLoader(Context context) {
        super(context);
    }

    @Override
    public List<UserAvailabilityDTO> loadInBackground() {


        //Get the user availability from the server
        List<UserAvailabilityDTO> availableUsers =  ZenroviaConnection.get(getContext()).getAvailableUsers();

        //Remove all users who don't have a known current location
        List<UserAvailabilityDTO> toRemove = new ArrayList<>();
        // Users to drop are collected first and removed after the loop, since removing from the
        // list while iterating over it would throw ConcurrentModificationException.
        for (UserAvailabilityDTO availableUser : availableUsers) {
            if (availableUser.getCurrentLocation() == null) {
                toRemove.add(availableUser);
            } else {
                RequestCreator rq;
                // A user without an avatar URL gets the grey anonymous drawable instead.
                if (availableUser.getAvatarUrl() == null) {
                    rq = Picasso.with((getContext())).
                            load(R.drawable.anon_user_grey);
                } else {
                    rq =Picasso.with((getContext())).
                            load(availableUser.getAvatarUrl());
                }
                try {
                    // Picasso's get() blocks, which is acceptable because this runs on the
                    // loader's background thread. Each avatar is fetched one after another, so the
                    // load takes longer as the list grows.
                    availableUser.setLoadedUserAvatar(rq.resize(90,90).transform(new PicassoCircleTransform()).get());
                } catch (IOException e) {

                        //If there was an Exception we probably don't have an Internet connection
                    //Load a place holder
                    RequestCreator creator = Picasso.with((getContext())).
                            load(R.drawable.anon_user_grey);
                    // The fallback placeholder goes through the same resize and circle transform,
                    // so every avatar has the same size.
                    try {
                        availableUser.setLoadedUserAvatar(creator.resize(90,90).transform(new PicassoCircleTransform()).get());
                    } catch (IOException e1) {
                        // If the placeholder also fails, the user keeps no loaded avatar but stays
                        // in the list.
                        e1.printStackTrace();
                    }

                }

            }
        }
        // After this step every remaining user has a current location, which DistanceComparator
        // needs to avoid a null dereference.
        availableUsers.removeAll(toRemove);


        //Sort all available users by distance

        Collections.sort(availableUsers,makeComparator());

        return availableUsers;

    }

    /**
     * Builds a comparator based on the stored position, read each time the loader runs.
     */
    private DistanceComparator makeComparator() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // With no stored position both values default to 0, so users are sorted by distance from
        // 0,0. LocationTrackingService stores the two coordinates under each other's key.
        float lat = preferences.getFloat("last_known_longitude", 0);
        float lon = preferences.getFloat("last_known_latitude", 0);
        return new DistanceComparator(lat,lon);

    }


    @Override
    public void deliverResult(List<UserAvailabilityDTO> userAvailabilityDTOs) {
        // The result is dropped if the loader is stopped or reset, so a stopped UI is not updated.
        if (isReset() || !isStarted()) {
            return;
        }
        super.deliverResult(userAvailabilityDTOs);
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so every start triggers a new server request.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Reset only cancels the running load; no earlier result is held that would need
        // releasing.
        onStopLoading();
    }

    @Override
    public void onCanceled(List<UserAvailabilityDTO> users) {
        super.onCanceled(users);
    }

    /**
     * Orders users by ascending straight-line distance from a fixed point; closer users come
     * first.
     */
    private static class DistanceComparator implements Comparator<UserAvailabilityDTO>{

        protected double latitude;
        protected double longitude;


        protected DistanceComparator(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public int compare(UserAvailabilityDTO lhs, UserAvailabilityDTO rhs) {
            float distL;
            float distR;
            // One array is reused for both calls, and each distance is copied out before the next
            // call overwrites it.
            float[] result = new float[1];
            // Location.distanceBetween writes the distance in metres into result[0].
            Location.distanceBetween(lhs.getCurrentLocation().getLatitude(), lhs.getCurrentLocation().getLongitude(), this.latitude, this.longitude, result);
            distL = result[0];
            Location.distanceBetween(rhs.getCurrentLocation().getLatitude(), rhs.getCurrentLocation().getLongitude(), this.latitude, this.longitude, result);
            distR = result[0];
            // The sign keeps small differences: with distances of 1500.7 and 1500.2, a plain int
            // cast of 0.5 would give 0 and treat the two as equal, while signum gives 1.
            return (int) Math.signum(distL - distR);
        }
    }
}
