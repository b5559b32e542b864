/*
 * Holds statistics parsed from JSON, including the user's chosen education and experience labels.
 * It also holds raw breakdowns that may arrive either as a list or as a keyed object. The
 * education and experience getters convert those raw values once into lists of name/value points.
 * The user lookups then return the value of the point whose name matches the chosen label.
 */
package com.taltenor.poslovi.domain;

import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

public class StatisticData implements Serializable {

    @Getter @Setter
    private String broj_prijavljenih;
    @Getter @Setter
    private String odabrano_obrazovanje;
    @Getter @Setter
    private String odabrano_iskustvo;
    @Getter @Setter
    private Integer external_link;
    @Getter @Setter
    private Integer oglas;
    @Getter @Setter
    private Integer answered;

    /**
     * Left untyped because the JSON may hold either an array or an object here; the getters below
     * handle both shapes.
     */
    private Object radno_iskustvo;
    private Object obrazovanja;
    @Getter @Setter
    private Integer id;

    /**
     * Built lazily from the raw fields and then cached; it stays null until the matching getter
     * first runs.
     */
    private ArrayList<StatisticPoint> education;
    private ArrayList<StatisticPoint> experience;

    /**
     * answered is unboxed, so it must be non-null, and only the value 1 counts as true.
     */
    public boolean isAnswered() {
        return answered == 1;
    }

    public StatisticData() {
    }

    /**
     * Reads the cached field rather than calling getEducation(), so getEducation() must have run
     * first. Matching is case-insensitive, and -1 means no point is named after the chosen
     * education.
     */
    public float getUserEducation() {
        for (int i = 0; i < education.size(); i++) {
            StatisticPoint point = education.get(i);
            if (point.getName().equalsIgnoreCase(odabrano_obrazovanje)) {
                return point.getValue();
            }
        }
        return -1;
    }

    public float getUserExperience() {
        for (int i = 0; i < experience.size(); i++) {
            StatisticPoint point = experience.get(i);
            if (point.getName().equalsIgnoreCase(odabrano_iskustvo)) {
                return point.getValue();
            }
        }
        return -1;
    }

    /**
     * Converts only on the first call. A list holds the maps directly; for an object the entry
     * keys are ignored and each value is the map, so {"a":{"name":"X","value":"42.5"}} gives one
     * point X=42.5. Any other shape yields an empty list, and a non-numeric value string makes
     * parseFloat throw.
     */
    public ArrayList<StatisticPoint> getEducation() {
        if (education == null) {
            education = new ArrayList<>();
            if (this.obrazovanja instanceof ArrayList) {
                for (Object object : (ArrayList<LinkedTreeMap>) this.obrazovanja) {
                    LinkedTreeMap map = (LinkedTreeMap) object;
                    education.add(
                            new StatisticPoint(Float.parseFloat((String) map.get("value")), (String) map.get("name")));
                }
            } else if (this.obrazovanja instanceof LinkedTreeMap) {
                for (Map.Entry<Object, Object> entry : ((LinkedTreeMap<Object, Object>) this.obrazovanja).entrySet()) {
                    LinkedTreeMap map = (LinkedTreeMap) entry.getValue();
                    education.add(
                            new StatisticPoint(Float.parseFloat((String) map.get("value")), (String) map.get("name")));
                }
            }

        }

        return education;
    }

    /**
     * Same conversion as getEducation(), applied to radno_iskustvo and cached in experience.
     */
    public ArrayList<StatisticPoint> getExperience() {
        if (experience == null) {
            experience = new ArrayList<>();
            if (this.radno_iskustvo instanceof ArrayList) {
                for (Object object : (ArrayList<LinkedTreeMap>) this.radno_iskustvo) {
                    LinkedTreeMap map = (LinkedTreeMap) object;
                    experience.add(
                            new StatisticPoint(Float.parseFloat((String) map.get("value")), (String) map.get("name")));
                }
            } else if (this.radno_iskustvo instanceof LinkedTreeMap) {
                for (Map.Entry<Object, Object> entry : ((LinkedTreeMap<Object, Object>) this.radno_iskustvo).entrySet()) {
                    LinkedTreeMap map = (LinkedTreeMap) entry.getValue();
                    experience.add(
                            new StatisticPoint(Float.parseFloat((String) map.get("value")), (String) map.get("name")));
                }
            }

        }

        return experience;
    }

    /**
     * Does not clear a list already built by getEducation(), so a later call still returns the old
     * points.
     */
    public void setObrazovanja(Object obrazovanja) {
        this.obrazovanja = obrazovanja;
    }

    public void setRadno_iskustvo(Object radno_iskustvo) {
        this.radno_iskustvo = radno_iskustvo;
    }

    /**
     * A non-static inner class, so each point keeps a reference to its enclosing StatisticData.
     */
    public class StatisticPoint implements Serializable {
        private Float value;
        private String name;

        public StatisticPoint() {
        }

        public StatisticPoint(Float value, String name) {
            this.value = value;
            this.name = name;
        }

        public Float getValue() {
            return value;
        }

        public void setValue(Float value) {
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
