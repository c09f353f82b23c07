/*
 * Export builders and the import check for one project {id, name, height (mm), points [[x, y], …]
 * in mm}: plain functions that app.js calls and node's tests load.
 */
"use strict";

/** Wall lengths in whole mm, the last wall closing the outline back to the first corner. */
function walls(points) {
    return points.map((p, i) => {
        const q = points[(i + 1) % points.length];
        return Math.round(Math.hypot(q[0] - p[0], q[1] - p[1]));
    });
}

/** Floor area in square metres. */
function area(points) {
    let sum = 0;
    points.forEach((p, i) => {
        const q = points[(i + 1) % points.length];
        sum += p[0] * q[1] - q[0] * p[1];
    });
    return Math.abs(sum) / 2e6;
}

function metres(mm) {
    return String(+(mm / 1000).toFixed(3));
}

/** DXF (R12): one closed polyline of the outline, in mm. */
function dxf(project) {
    const out = ["0", "SECTION", "2", "ENTITIES", "0", "POLYLINE", "8", "0", "66", "1",
        "10", "0", "20", "0", "30", "0", "70", "1"];
    project.points.forEach(p => out.push("0", "VERTEX", "8", "0", "10", p[0], "20", p[1], "30", "0"));
    out.push("0", "SEQEND", "8", "0", "0", "ENDSEC", "0", "EOF");
    return out.join("\n") + "\n";
}

/** OBJ in metres: the floor, then one wall of the project's height on each side. */
function obj(project) {
    const n = project.points.length, top = metres(project.height), out = ["o room"];
    project.points.forEach(p => out.push("v " + metres(p[0]) + " 0 " + metres(p[1])));
    project.points.forEach(p => out.push("v " + metres(p[0]) + " " + top + " " + metres(p[1])));
    out.push("f " + project.points.map((p, i) => i + 1).join(" "));
    for (let a = 1; a <= n; a++) {
        const b = a % n + 1;
        out.push("f " + a + " " + b + " " + (b + n) + " " + (a + n));
    }
    return out.join("\n") + "\n";
}

/** CSV of the walls: number and length in mm. */
function csv(project) {
    return "Стена,Длина (мм)\n" + walls(project.points).map((l, i) => (i + 1) + "," + l + "\n").join("");
}

/** The project itself; checkImport reads it back. */
function json(project) {
    return JSON.stringify(project);
}

/**
 * Decodes Base64 of a UTF-8 JSON file and returns its project without an id (the caller gives a
 * new one); throws an Error with the message to show when the file holds no project.
 */
function checkImport(base64) {
    let project;
    try {
        project = JSON.parse(new TextDecoder("utf-8", {fatal: true})
            .decode(Uint8Array.from(atob(base64), c => c.charCodeAt(0))));
    } catch (e) {
        throw new Error("Файл не читается как JSON проекта.");
    }
    if (!project || typeof project.name !== "string" || !project.name.trim()
            || !Number.isFinite(project.height) || project.height <= 0
            || !Array.isArray(project.points) || project.points.length < 3
            || !project.points.every(p => Array.isArray(p) && p.length === 2 && p.every(Number.isFinite)))
        throw new Error("В файле нет проекта: нужны название, высота и не меньше трёх углов.");
    return {name: project.name.trim(), height: project.height,
        points: project.points.map(p => [Math.round(p[0]), Math.round(p[1])])};
}

if (typeof module === "object") module.exports = {walls, area, dxf, obj, csv, json, checkImport};
