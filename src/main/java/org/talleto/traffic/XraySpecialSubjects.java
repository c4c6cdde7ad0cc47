/*
 * Maps token-subject prefixes to actor names; TrafficUtils.handleXraySubject takes the first
 * matching constant, and its actor string is then looked up in ACTORS_MAP.
 */
package org.talleto.traffic;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum XraySpecialSubjects {

    JFXR_CVE_APPLICABILITY_PREFIX("jfxr@cve_applicability_", TrafficEntry.TrafficActor.XRAY_REPETITIVE.name()),
    JFXR_EXTRA_ANALYSIS("jfxr@extra_analysis_", TrafficEntry.TrafficActor.XRAY_REPETITIVE.name()),
    JFXR_ACTIONABLE_ANALYSIS("jfxr@actionable_analysis_", TrafficEntry.TrafficActor.XRAY_CREDIT.name());

    private final String subject;
    private final String actor;

}
