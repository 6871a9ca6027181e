package com.lorvadex.android.ssm.service.trustagent;

import android.service.trust.TrustAgentService;

/**
 * Trust agent that blockSpace enables for a blocked space.
 *
 * Blocking locks the space behind its lock screen (a random temporary password when the space had
 * none) until unblockSpace clears it. The agent is not disabled on unblock, so it never grants
 * trust: any trust it granted would open the lock screen a block relies on, then and afterwards.
 * It revokes trust when created, on each unlock attempt and on trust timeout, so no grant of its
 * own ever stands.
 */
public class SpacesTrustAgent extends TrustAgentService {

    @Override
    public void onCreate() {
        // Service setup comes first, so the agent is fully created before it revokes.
        super.onCreate();
        revokeTrust();
    }

    @Override
    public void onUnlockAttempt(boolean successful) {
        // Trust is revoked whether or not the attempt succeeded.
        revokeTrust();
    }

    @Override
    public void onTrustTimeout() {
        revokeTrust();
    }
}
