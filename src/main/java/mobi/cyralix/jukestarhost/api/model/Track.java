/*
 * Gson model of one track in a queue or history list, with nested details, request, timestamps and
 * voting objects. A null id marks an empty track, and every id-checked getter then returns a fixed
 * default ("" or 0, or "..." for getRequestedBy) without touching the nested objects. clear()
 * produces that state. When id is set, the getters read straight through the nested objects, which
 * must then be non-null.
 */
package mobi.cyralix.jukestarhost.api.model;

public class Track {
    /**
     * getQueuePosition returns this as it is, null included, because it has no id check.
     */
    public Integer queue_position = null;
    public Integer id = null;
    public Integer status = null;
    public Details details;
    public Request request;
    public Timestamps timestamps;
    public Voting voting;
    /**
     * Duration and the like, read by models.Track, which this class converts to.
     */
    public com.google.gson.JsonObject metadata;

    public Integer getQueuePosition() {
        return queue_position;
    }

    /**
     * Returns 0 instead of null for an empty track.
     */
    public Integer getSongID() {
        if (this.id == null) {
            return 0;
        } else {
            return this.id;
        }
    }

    /**
     * With id set, this reads details.externalLinks.trackURI, so a null details or externalLinks
     * throws NullPointerException.
     */
    public String getSongURI() {
        if (this.id == null) {
            return "";
        } else {
            return this.details.externalLinks.trackURI;
        }
    }

    public String getArtistURI() {
        if (this.id == null) {
            return "";
        } else {
            return this.details.externalLinks.artistURI;
        }
    }

    public String getAlbumURI() {
        if (this.id == null) {
            return "";
        } else {
            return this.details.externalLinks.albumURI;
        }
    }

    public String getTitle() {
        if (this.id == null) {
            return "";
        } else {
            return this.details.trackTitle;
        }
    }

    public String getArtist() {
        if (this.id == null) {
            return "";
        } else {
            return this.details.trackArtist;
        }
    }

    public String getAlbum() {
        if (this.id == null) {
            return "";
        } else {
            return this.details.trackAlbum;
        }
    }

    /**
     * Joins the artist and the title with " - ", so artist "Alpha" and title "Beta" give "Alpha -
     * Beta"; a null part prints as "null".
     */
    public String getArtistAndTitle() {
        if (this.id == null) {
            return "";
        } else {
            return this.details.trackArtist + " - " + this.details.trackTitle;
        }
    }

    /**
     * An empty track shows "..." rather than an empty string, unlike the other text getters.
     */
    public String getRequestedBy() {
        if (this.id == null) {
            return "...";
        } else {
            return this.request.requestedBy;
        }
    }

    /**
     * The voting values are returned unchanged as Integer, so a track with id set may still give
     * null here.
     */
    public Integer getVotingOutcome() {
        if (this.id == null) {
            return 0;
        } else {
            return this.voting.voting_outcome;
        }
    }

    public Integer getUpVotes() {
        if (this.id == null) {
            return 0;
        } else {
            return this.voting.upVoteCount;
        }
    }

    public Integer getVetos() {
        if (this.id == null) {
            return 0;
        } else {
            return this.voting.vetoCount;
        }
    }

    public String getSmlImage() {
        if (this.id == null) {
            return "";
        } else {
            return this.details.externalLinks.albumImage.small;
        }
    }

    public String getMedImage() {
        if (this.id == null) {
            return "";
        } else {
            return this.details.externalLinks.albumImage.medium;
        }
    }

    public String getLrgImage() {
        if (this.id == null) {
            return "";
        } else {
            return this.details.externalLinks.albumImage.large;
        }
    }

    /**
     * Nulls id and a few display fields, so that isEmpty() becomes true and the getters fall back
     * to their defaults. details, externalLinks and request must be non-null. Other fields, such
     * as artist and voting, keep their values.
     */
    public void clear() {
        this.queue_position = null;
        this.id = null;
        this.details.externalLinks.trackURI = null;
        this.request.URI = null;
        this.details.trackTitle = null;
    }

    public Boolean isEmpty() {
        if (this.id == null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Unlike the getters, this does not check id and reads details.externalLinks directly, so
        // both must be non-null even for an empty track.
        StringBuilder sb = new StringBuilder();
        sb.append("class Track {\n");

        sb.append("  id: ").append(id).append("\n");
        sb.append("  queue_position: ").append(queue_position).append("\n");
        sb.append("  trackURI: ").append(details.externalLinks.trackURI).append("\n");
        sb.append("  trackArtist: ").append(details.trackArtist).append("\n");
        sb.append("  trackTitle: ").append(details.trackTitle).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
