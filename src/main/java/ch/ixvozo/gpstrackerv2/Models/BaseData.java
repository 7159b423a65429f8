/*
 * Holds a session's description, GPS sync time and GPS sync distance, in public fields that also
 * have matching getters and setters.
 */
package ch.ixvozo.gpstrackerv2.Models;

public class BaseData {
    public String Description;
    public int GpsSyncTime;
    public int GpsSyncDistance;

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public int getGpsSyncTime() {
        return GpsSyncTime;
    }

    public void setGpsSyncTime(int gpsSyncTime) {
        GpsSyncTime = gpsSyncTime;
    }

    public int getGpsSyncDistance() {
        return GpsSyncDistance;
    }

    public void setGpsSyncDistance(int gpsSyncDistance) {
        GpsSyncDistance = gpsSyncDistance;
    }
}
