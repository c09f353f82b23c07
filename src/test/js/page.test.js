// The page's jobs under node's test runner: plan.js's exports and import check, and app.js run
// with a minimal element tree and an OPPA object that answers as MainActivity's bridge does.
"use strict";
const test = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const vm = require("node:vm");
const path = require("node:path");
const plan = require("../../main/assets/plan.js");

const ROOM = {id: "0123456789abcdef0123456789abcdef", name: "Кухня", height: 2700,
    points: [[0, 0], [4000, 0], [4000, -3000], [0, -3000]]};
const base64 = text => Buffer.from(text).toString("base64");

class Element {
    constructor(tag) { Object.assign(this, {tag, kids: [], on: {}, value: "", style: {setProperty() {}}}); }
    setAttribute(key, value) { if (key === "value") this.value = value; }
    addEventListener(type, action) { this.on[type] = action; }
    append(...kids) { this.kids.push(...kids); }
    replaceChildren(...kids) { this.kids = kids; }
    get text() { return this.kids.map(k => typeof k === "object" ? k.text : k).join(" ") + (this.innerHTML || ""); }
    all(tag) { return [this].concat(...this.kids.map(k => typeof k === "object" ? k.all(tag) : [])).filter(e => e.tag === tag); }
}

/** Starts app.js; answers maps OPPA's methods to values or functions; calls records each call. */
function page(answers) {
    const calls = [], view = new Element("main");
    const OPPA = new Proxy({}, {get: (_, name) => (...args) => {
        calls.push([name, ...args]);
        return typeof answers[name] === "function" ? answers[name](...args) : answers[name];
    }});
    const context = vm.createContext({OPPA, TextDecoder, atob, crypto: require("node:crypto").webcrypto,
        document: {createElement: tag => new Element(tag), getElementById: () => view, documentElement: new Element("html")}});
    for (const file of ["plan.js", "app.js"])
        vm.runInContext(fs.readFileSync(path.join(__dirname, "../../main/assets", file), "utf8"), context);
    const click = label => {
        const found = view.all("button").find(b => b.text.includes(label));
        assert.ok(found, "no button " + label + " in " + view.text);
        found.on.click();
    };
    return {calls, view, click, context, called: name => calls.filter(c => c[0] === name)};
}

test("exports of a 4 m × 3 m room", () => {
    assert.deepStrictEqual(plan.walls(ROOM.points), [4000, 3000, 4000, 3000]);
    assert.strictEqual(plan.area(ROOM.points), 12);
    const dxf = plan.dxf(ROOM);
    assert.match(dxf, /POLYLINE\n8\n0\n66\n1\n10\n0\n20\n0\n30\n0\n70\n1\n/);
    assert.strictEqual(dxf.split("VERTEX").length - 1, 4);
    assert.match(dxf, /10\n4000\n20\n-3000\n/);
    assert.ok(dxf.endsWith("SEQEND\n8\n0\n0\nENDSEC\n0\nEOF\n"));
    const obj = plan.obj(ROOM).split("\n");
    assert.deepStrictEqual(obj.slice(1, 4), ["v 0 0 0", "v 4 0 0", "v 4 0 -3"]);
    assert.strictEqual(obj[7], "v 4 2.7 -3");
    assert.deepStrictEqual(obj.slice(9, 14), ["f 1 2 3 4", "f 1 2 6 5", "f 2 3 7 6", "f 3 4 8 7", "f 4 1 5 8"]);
    assert.strictEqual(plan.csv(ROOM), "Стена,Длина (мм)\n1,4000\n2,3000\n3,4000\n4,3000\n");
    assert.deepStrictEqual(JSON.parse(plan.json(ROOM)), ROOM);
});

test("import reads an export back and refuses a broken file", () => {
    const {id, ...rest} = ROOM;
    assert.deepStrictEqual(plan.checkImport(base64(plan.json(ROOM))), rest);
    assert.throws(() => plan.checkImport(base64("{\"name\":")), /JSON/);
    assert.throws(() => plan.checkImport(Buffer.from([0xff, 0xfe]).toString("base64")), /JSON/);
    for (const broken of [{...rest, name: " "}, {...rest, height: "2700"}, {...rest, height: 0},
        {...rest, points: [[0, 0], [1, 1]]}, {...rest, points: [[0, 0], [1, "a"], [2, 2]]}, null])
        assert.throws(() => plan.checkImport(base64(JSON.stringify(broken))), /трёх углов/);
});

test("home lists projects; open, rename and delete save the list", () => {
    let file = JSON.stringify([ROOM]);
    const app = page({readProjects: () => file, readScanDraft: "", readAppearance: "",
        saveProjects: value => (file = value, true)});
    assert.deepStrictEqual(app.called("home"), [["home", true]]);
    app.click("Кухня · 12.00 м²");
    assert.deepStrictEqual(app.called("home").pop(), ["home", false]);
    assert.match(app.view.text, /4000 мм/);
    app.view.all("input")[0].value = "Зал";
    app.click("Переименовать");
    assert.strictEqual(JSON.parse(file)[0].name, "Зал");
    app.click("Удалить");
    app.click("Удалить навсегда");
    assert.strictEqual(file, "[]");
    assert.deepStrictEqual(app.called("home").pop(), ["home", true]);
    app.click("Новый замер");
    assert.deepStrictEqual(app.called("scan"), [["scan", ""]]);
});

test("an unreadable list is never saved; a refused save re-reads", () => {
    let file = null;
    const app = page({readProjects: () => file, readScanDraft: "", readAppearance: ""});
    assert.match(app.view.text, /Не удалось прочитать проекты/);
    app.context.receiveProject(base64(plan.json(ROOM)));
    assert.strictEqual(app.called("saveProjects").length, 0);
    file = "[]";
    app.click("Прочитать снова");
    file = JSON.stringify([ROOM]);
    app.context.receiveProject(base64(plan.json({...ROOM, name: "Холл"})));
    assert.strictEqual(app.called("saveProjects").length, 1);
    assert.match(app.view.text, /перечитан[\s\S]*Кухня/);
});

test("a draft is saved as a new project, then cleared; a bad form is refused", () => {
    let file = "", draft = JSON.stringify({id: "d", project: "", points: ROOM.points, fields: ""});
    const app = page({readProjects: () => file, readScanDraft: () => draft, readAppearance: "",
        saveProjects: value => (file = value, true), updateScanDraft: true, clearScanDraft: true});
    const [name, height] = app.view.all("input");
    name.value = "Спальня";
    height.value = "0";
    name.on.change();
    assert.deepStrictEqual(app.called("updateScanDraft"), [["updateScanDraft", "d", "{\"name\":\"Спальня\",\"height\":\"0\"}"]]);
    app.click("Сохранить");
    assert.match(app.view.text, /высоту в мм больше нуля/);
    app.view.all("input")[1].value = "2500";
    app.click("Сохранить");
    const saved = JSON.parse(file)[0];
    assert.deepStrictEqual([saved.name, saved.height, saved.points], ["Спальня", 2500, ROOM.points]);
    assert.match(saved.id, /^[0-9a-f]{32}$/);
    assert.deepStrictEqual(app.called("clearScanDraft"), [["clearScanDraft", "d"]]);
    draft = null;
    app.context.resumeScan();
    assert.deepStrictEqual(app.called("clearScanDraft").pop(), ["clearScanDraft", "damaged"]);
    assert.match(app.view.text, /повреждён/);
});

test("a new scan of a project replaces its outline", () => {
    let file = JSON.stringify([ROOM]);
    const app = page({readProjects: () => file, readAppearance: "", saveProjects: value => (file = value, true),
        readScanDraft: JSON.stringify({id: "d", project: ROOM.id, points: [[0, 0], [5000, 0], [0, 5000]], fields: ""})});
    assert.strictEqual(app.view.all("input")[0].value, "Кухня");
    app.click("Сохранить");
    assert.deepStrictEqual(JSON.parse(file), [{...ROOM, points: [[0, 0], [5000, 0], [0, 5000]]}]);
});

test("import adds a new project; a bad file shows the problem", () => {
    let file = "";
    const app = page({readProjects: () => file, readScanDraft: "", readAppearance: "",
        saveProjects: value => (file = value, true)});
    app.click("Импорт");
    assert.strictEqual(app.called("importProject").length, 1);
    app.context.importProgress();
    assert.match(app.view.text, /Чтение файла/);
    app.context.receiveProject(base64(plan.json(ROOM)));
    const added = JSON.parse(file)[0];
    assert.notStrictEqual(added.id, ROOM.id);
    assert.match(app.view.text, /импортирован/);
    app.context.receiveProject(base64("[]"));
    assert.match(app.view.text, /трёх углов/);
    app.context.importProblem("Не удалось прочитать файл.");
    assert.match(app.view.text, /Не удалось прочитать файл/);
});

test("exports share; CSV below level 1 opens the plans screen; plans buy, restore, back", () => {
    const app = page({readProjects: JSON.stringify([ROOM]), readScanDraft: "", readAppearance: ""});
    app.click("Кухня");
    for (const format of ["DXF", "OBJ", "JSON"]) app.click(format);
    assert.deepStrictEqual(app.called("share").map(c => c[1]), ["dxf", "obj", "json"]);
    assert.strictEqual(app.called("share")[0][2], plan.dxf(ROOM));
    app.click("Печать");
    assert.strictEqual(app.called("print").length, 1);
    app.context.setAccount(0, {"kg.oppa.scan.pro.monthly": "199 ₽"}, "READY", 7, true);
    app.click("CSV · Pro");
    assert.deepStrictEqual(app.called("plans"), [["plans", true]]);
    assert.match(app.view.text, /Pro — 199 ₽ в месяц/);
    app.click("Studio");
    assert.deepStrictEqual(app.called("buy"), [["buy", "kg.oppa.scan.studio.monthly", 7]]);
    app.click("Восстановить");
    app.click("Управление");
    assert.deepStrictEqual([app.called("restore").length, app.called("link")], [1, [["link", "manage"]]]);
    assert.strictEqual(app.context.backScreen(), true);
    assert.deepStrictEqual(app.called("plans").pop(), ["plans", false]);
    app.context.setAccount(1, {}, "READY", 8, false);
    app.click("CSV");
    assert.deepStrictEqual(app.called("share").pop(), ["share", "csv", plan.csv(ROOM)]);
    assert.strictEqual(app.context.backScreen(), true);
    assert.strictEqual(app.context.backScreen(), false);
});

test("appearance: the saved palette at start, a choice saved and applied; about links", () => {
    const app = page({readProjects: "", readScanDraft: "", readAppearance: "frost"});
    assert.deepStrictEqual([app.called("readAppearance").length, app.called("theme")], [1, [["theme", 10]]]);
    app.click("Оформление");
    app.click("Бумага");
    assert.deepStrictEqual([app.called("saveAppearance").pop(), app.called("theme").pop()],
        [["saveAppearance", "paper"], ["theme", 1]]);
    app.context.backScreen();
    app.click("О приложении");
    for (const title of ["Сайт OPPA", "Политика", "Поддержка", "Конфиденциальность Google", "AR", "Условия"]) app.click(title);
    assert.deepStrictEqual(app.called("link").map(c => c[1]), ["oppa", "policy", "support", "google", "ar", "terms"]);
    app.click("Реклама");
    assert.strictEqual(app.called("privacy").length, 1);
});
