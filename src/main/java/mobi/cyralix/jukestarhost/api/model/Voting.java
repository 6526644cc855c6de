/*
 * Vote tallies for a track, null until set; Track's vote getters return them unchanged.
 */
package mobi.cyralix.jukestarhost.api.model;

public class Voting {
    public Integer voting_outcome = null;
    public Integer upVoteCount = null;
    public Integer vetoCount = null;
}
