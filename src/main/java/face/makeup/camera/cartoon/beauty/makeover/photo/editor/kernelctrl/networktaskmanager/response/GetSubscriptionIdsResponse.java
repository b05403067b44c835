/*
 * Model for a subscription ID reply: a status string and a list of ID strings.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.perfectcorp.model.Model;

import java.util.ArrayList;

/**
 * Response of GetSubscriptionIds.
 */
public class GetSubscriptionIdsResponse extends Model {
    public String status;
    public ArrayList<String> result;
}
