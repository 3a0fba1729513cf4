/*
 * Formats decimal coordinates as degrees, minutes and seconds, and hands navigation to outside
 * apps. freeNavigate(Activity, Job) picks the target: the last known location when there is no job
 * or no start address, a dialog to pick start or destination when both addresses exist, and
 * otherwise the start. Each launch first tries a waze: URI, then a geo: URI. When neither finds an
 * app, it shows the activity's managed dialog MainActivity.DIALOG_NAVIGATION_NOT_FOUND.
 */
package sk.quadevio.android.nca.domain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.text.DecimalFormat;

import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.activities.MainActivity;

public class Navigation {

    /**
     * Two integer and two fraction digits; the decimal separator follows the default locale.
     */
    private static final DecimalFormat decimalFormat_2 = new DecimalFormat("00.00");

    private final Handler mHandler = new Handler(Looper.getMainLooper());


    public static String convertDecimalToDMS(double coord) {
        // For 48.1486 the steps give degrees 48, minutes 8.916 floored to 8, and seconds 54.96, so
        // the result is 48°8'54.96''. Floor rounds negatives down, so -17.5 gives -18°30'00.00''.
        int degrees = (int) Math.floor(coord);
        double minutes = (coord - degrees) * 60.0;
        int minutes_floor = (int) Math.floor(minutes);
        double seconds = (minutes - minutes_floor) * 60.0;

        String degreesStr = String.valueOf(degrees) + "\u00B0";
        String minStr = String.valueOf(minutes_floor) + "'";

        // Forces a dot where the locale would print a comma.
        String formatedSeconds = decimalFormat_2.format(seconds).replace(",", ".");
        String secStr = String.valueOf(formatedSeconds) + "''";

        return degreesStr + minStr + secStr;
    }


    public void freeNavigate(Activity activity, Job job) {

        // getAdress(null) is null only when a source exists but has no area, street or number
        // part; a null source yields "" and passes this test.
        if (job == null || job.getAdressFrom().getAdress(null) == null) {
            Location location = MyAppUtils.getLastLocation();
            startFreeNavigation(activity, location.getLatitude(), location.getLongitude());
            return;
        }


        if (job.getAdressTo().getAdress(null) != null) {
            // Item order must match the switch below: 0 is the start, 1 the destination.
            String[] freeNavigationParams = new String[]{job.getAdressFrom().getAdress(null), job.getAdressTo().getAdress(null)};

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)
                    .setIcon(R.drawable.ic_map)
                    .setTitle(activity.getText(R.string.navigate))
                    .setItems(freeNavigationParams, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: // adresa zaciatku
                                    // Routes to the job's stored coordinates, not to the address
                                    // text.
                                    freeNavigate(activity, job.getFromLatitude(), job.getFromLongitude(), job.getAdressFrom().getAdress(null));
                                    break;

                                case 1: // adresa ciela
                                    freeNavigate(activity, job.getToLatitude(), job.getToLongitude(), job.getAdressTo().getAdress(null));
                                    break;
                            }
                        }
                    });


            alertDialog.create();
            alertDialog.show();
        }
        else {
            freeNavigate(activity, job.getFromLatitude(), job.getFromLongitude(), job.getAdressFrom().getAdress(null));
        }
    }


    private void freeNavigate(final Activity activity, final double latitude, final double longitude, final String message) {
        try {
            // navigate=yes is added to the waze: URI. ActivityNotFoundException means no app
            // handles the scheme, and control moves to the geo: fallback.
            Uri gmmIntentUri = Uri.parse("waze://?ll=" + String.valueOf(latitude) + "," + String.valueOf(longitude) + "&navigate=yes");
            activity.startActivity(new Intent(Intent.ACTION_VIEW, gmmIntentUri));
        }
        catch(ActivityNotFoundException ex) {
            try {
                // The geo: fallback passes the point as a q= query.
                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + String.valueOf(latitude) + "," + String.valueOf(longitude));
                activity.startActivity(new Intent(Intent.ACTION_VIEW, gmmIntentUri));
            }
            catch (ActivityNotFoundException innerEx) {
                // Last resort when no app handles either URI; the stack trace is printed as well.
                activity.showDialog(MainActivity.DIALOG_NAVIGATION_NOT_FOUND, null);
                innerEx.printStackTrace();
            }
        }
    }


    /**
     * Unlike the job path, the waze: URI carries no navigate=yes and the geo: URI puts the
     * coordinates directly in the path, so neither asks to start routing.
     */
    private void startFreeNavigation(final Activity activity, final double latitude, final double longitude) {
        try {
            Uri gmmIntentUri = Uri.parse("waze://?ll=" + String.valueOf(latitude) + "," + String.valueOf(longitude));
            Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            activity.startActivity(intent);
        }
        catch(ActivityNotFoundException ex) {
            try {
                Uri gmmUri = Uri.parse("geo:" + String.valueOf(latitude) + "," + String.valueOf(longitude));
                Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, gmmUri);

                activity.startActivity(unrestrictedIntent);
            }
            catch(ActivityNotFoundException innerEx) {
                activity.showDialog(MainActivity.DIALOG_NAVIGATION_NOT_FOUND, null);
                innerEx.printStackTrace();
            }
        }
    }


}
