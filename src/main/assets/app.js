/*
 * The page: home, project, draft, plans, appearance and about screens, drawn into #view. Its data
 * comes only through MainActivity's OPPA object; the functions that Java calls (importProgress,
 * receiveProject, importProblem, resumeScan, setAccount, backScreen) are globals. Exports and the
 * import check come from plan.js.
 */
"use strict";

/** Name, title, then background (Bridge.theme's colour, same order), surface, text, accent. */
const PALETTES = [
    ["navy", "Ночь", "#09172b", "#15294a", "#eef3fb", "#4fa3ff"],
    ["paper", "Бумага", "#f6f2e9", "#ffffff", "#1f1b14", "#b5541c"],
    ["graphite", "Графит", "#131416", "#222428", "#eceef1", "#8ab4f8"],
    ["midnight", "Полночь", "#090e21", "#181e3a", "#e8ebff", "#9d8fff"],
    ["coal", "Уголь", "#070709", "#19191d", "#f2f2f2", "#ffb020"],
    ["stone", "Камень", "#161513", "#272521", "#f0ece4", "#d6a35c"],
    ["plum", "Слива", "#190d19", "#2c1b2c", "#f6eaf6", "#d77bd7"],
    ["wine", "Вино", "#1b0c11", "#2f1921", "#f8e9ee", "#ff6f91"],
    ["forest", "Лес", "#061913", "#122c22", "#e6f5ee", "#3ccf8e"],
    ["coffee", "Кофе", "#1e1109", "#322115", "#f7ede4", "#e59a52"],
    ["frost", "Иней", "#f5f7fd", "#ffffff", "#141a2a", "#2f62d9"]
];
const PLANS = [["kg.oppa.scan.pro.monthly", "Pro"], ["kg.oppa.scan.studio.monthly", "Studio"]];
const LEVELS = ["Бесплатный", "Pro", "Studio"];
const STATUS = {
    SETUP: "покупки недоступны", CHECKING: "проверка", READY: "готово", CHANGED: "подписка изменилась",
    OPENING: "открывается оплата", CONFIRMING: "подтверждение", PENDING: "платёж ожидается",
    OFFLINE: "нет связи с магазином", NO_PRICES: "цены недоступны", UNVERIFIED: "покупка не подтверждена",
    CLOSED: "магазин закрыт"
};
const LINKS = [["oppa", "Сайт OPPA"], ["policy", "Политика конфиденциальности"], ["support", "Поддержка"],
    ["google", "Конфиденциальность Google"], ["ar", "Сервисы Google Play для AR"], ["terms", "Условия Google Play"]];

let projects = [], readable = false, draft = null, form = {}, palette = 0;
let account = {level: 0, prices: {}, status: "SETUP", revision: 0, adsAllowed: true};
let screen = "home", stack = [], opened = "", deleting = false, notice = "", atHome = null, inPlans = false;

function h(tag, props, ...kids) {
    const node = document.createElement(tag);
    for (const key in props || {}) {
        if (key.startsWith("on")) node.addEventListener(key.slice(2), props[key]);
        else node.setAttribute(key, props[key]);
    }
    node.append(...kids.flat(Infinity).filter(k => k != null && k !== false));
    return node;
}

function button(text, action) {
    return h("button", {onclick: action}, text);
}

function newId() {
    return Array.from(crypto.getRandomValues(new Uint8Array(16)), b => b.toString(16).padStart(2, "0")).join("");
}

/** "" means no projects; null (or text that is no list) means unreadable, and then nothing is saved. */
function load() {
    const text = OPPA.readProjects();
    try {
        projects = text ? JSON.parse(text) : [];
        readable = text != null && Array.isArray(projects);
    } catch (e) {
        readable = false;
    }
    if (!readable) projects = [];
}

/** Saves the list; a refused save re-reads it, so the page shows what the file holds. */
function save() {
    if (readable && OPPA.saveProjects(JSON.stringify(projects))) return true;
    load();
    notice = readable ? "Список проектов изменился и перечитан. Повторите действие."
        : "Не удалось прочитать проекты. Изменения не сохраняются.";
    return false;
}

function go(name) {
    stack.push(screen);
    screen = name;
    notice = "";
    deleting = false;
    render();
}

function back() {
    screen = stack.pop() || "home";
    notice = "";
    render();
}

function say(text) {
    notice = text;
    render();
}

/** Shows the project after a save, with home under it. */
function openProject(id, text) {
    opened = id;
    stack = ["home"];
    screen = "project";
    say(text);
}

function outline(points) {
    const xs = points.map(p => p[0]), ys = points.map(p => p[1]);
    const left = Math.min(...xs), top = Math.min(...ys);
    const width = Math.max(...xs) - left, height = Math.max(...ys) - top, pad = Math.max(width, height) / 10 + 1;
    const numbers = points.map((p, i) => {
        const q = points[(i + 1) % points.length];
        return `<text x="${(p[0] + q[0]) / 2}" y="${(p[1] + q[1]) / 2}" font-size="${pad / 2}">${i + 1}</text>`;
    });
    const box = h("div", {class: "plan"});
    box.innerHTML = `<svg xmlns="http://www.w3.org/2000/svg" viewBox="${left - pad} ${top - pad} ${width + 2 * pad} ${height + 2 * pad}">`
        + `<polygon points="${points.join(" ")}"/>${numbers.join("")}</svg>`;
    return box;
}

function measures(points) {
    return [outline(points), h("ol", {class: "walls"}, walls(points).map(l => h("li", null, l + " мм"))),
        h("p", null, "Площадь " + area(points).toFixed(2) + " м²")];
}

const SCREENS = {
    home() {
        return [
            h("h1", null, "OPPA Scan"),
            h("div", {class: "row"}, button("Новый замер", () => OPPA.scan("")),
                button("Импорт", () => OPPA.importProject())),
            draft && button("Продолжить замер", () => go("draft")),
            !readable ? [h("p", null, "Не удалось прочитать проекты. Изменения не сохраняются."),
                button("Прочитать снова", () => { load(); render(); })]
                : projects.length ? h("ul", {class: "list"}, projects.map(p => h("li", null,
                    button(p.name + " · " + area(p.points).toFixed(2) + " м²", () => { opened = p.id; go("project"); }))))
                : h("p", null, "Проектов пока нет. Начните новый замер."),
            h("div", {class: "row"}, button("Тарифы", () => go("plans")),
                button("Оформление", () => go("appearance")), button("О приложении", () => go("about")))
        ];
    },
    project() {
        const p = projects.find(x => x.id === opened);
        if (!p) {
            stack = [];
            screen = "home";
            return SCREENS.home();
        }
        const name = h("input", {value: p.name, maxlength: "100", "aria-label": "Название"});
        return [
            h("h1", null, p.name),
            h("p", null, "Высота " + p.height + " мм"),
            measures(p.points),
            h("div", {class: "row noprint"},
                button("DXF", () => OPPA.share("dxf", dxf(p))),
                button("OBJ", () => OPPA.share("obj", obj(p))),
                button("JSON", () => OPPA.share("json", json(p))),
                button(account.level < 1 ? "CSV · Pro" : "CSV",
                    () => account.level < 1 ? go("plans") : OPPA.share("csv", csv(p))),
                button("Печать", () => OPPA.print())),
            h("div", {class: "row noprint"}, name, button("Переименовать", () => {
                if (!name.value.trim()) return say("Введите название.");
                p.name = name.value.trim();
                say(save() ? "Проект переименован." : notice);
            })),
            h("div", {class: "row noprint"},
                button("Перемерить", () => OPPA.scan(p.id)),
                button(deleting ? "Удалить навсегда" : "Удалить", () => {
                    if (!deleting) {
                        deleting = true;
                        return render();
                    }
                    projects = projects.filter(x => x !== p);
                    if (save()) {
                        stack = [];
                        screen = "home";
                    }
                    deleting = false;
                    render();
                }))
        ];
    },
    draft() {
        if (!draft) {
            stack = [];
            screen = "home";
            return SCREENS.home();
        }
        const keep = () => {
            form = {name: name.value, height: height.value};
            OPPA.updateScanDraft(draft.id, JSON.stringify(form));
        };
        const name = h("input", {value: form.name || "", maxlength: "100", placeholder: "Название", onchange: keep});
        const height = h("input", {value: form.height || "", inputmode: "numeric", placeholder: "Высота, мм", onchange: keep});
        return [
            h("h1", null, "Новый замер"),
            measures(draft.points),
            h("label", null, "Название ", name),
            h("label", null, "Высота, мм ", height),
            h("div", {class: "row"}, button("Сохранить", () => {
                const title = name.value.trim(), mm = Number(height.value);
                if (!title || !Number.isFinite(mm) || mm <= 0)
                    return say("Укажите название и высоту в мм больше нуля.");
                let p = projects.find(x => x.id === draft.project);
                if (p) Object.assign(p, {name: title, height: mm, points: draft.points});
                else projects.push(p = {id: newId(), name: title, height: mm, points: draft.points});
                if (!save()) return render();
                OPPA.clearScanDraft(draft.id);
                draft = null;
                openProject(p.id, "Замер сохранён.");
            }), button("Удалить", () => {
                OPPA.clearScanDraft(draft.id);
                draft = null;
                stack = [];
                screen = "home";
                render();
            }))
        ];
    },
    plans() {
        return [
            h("h1", null, "Тарифы"),
            h("p", null, "Ваш тариф: " + (LEVELS[account.level] || account.level) + ". Магазин: "
                + (STATUS[account.status] || account.status) + "."),
            h("p", null, "С тарифом Pro открывается экспорт стен в CSV."),
            PLANS.map(([id, title]) => button(title + " — " + (account.prices[id] || "цена недоступна") + " в месяц",
                () => OPPA.buy(id, account.revision))),
            button("Восстановить покупки", () => OPPA.restore()),
            button("Управление подписками", () => OPPA.link("manage"))
        ];
    },
    appearance() {
        return [
            h("h1", null, "Оформление"),
            h("div", {class: "swatches"}, PALETTES.map((p, i) => h("button", {
                class: i === palette ? "swatch on" : "swatch",
                style: `background:${p[2]};color:${p[4]};border-color:${p[5]}`,
                onclick: () => {
                    OPPA.saveAppearance(p[0]);
                    paint(i);
                    render();
                }
            }, p[1])))
        ];
    },
    about() {
        return [
            h("h1", null, "О приложении"),
            h("p", null, "OPPA Scan измеряет углы пола комнаты с помощью AR и хранит планы на устройстве."),
            LINKS.map(([link, title]) => button(title, () => OPPA.link(link))),
            button("Реклама и конфиденциальность", () => OPPA.privacy())
        ];
    }
};

/** Draws the current screen; OPPA.home and OPPA.plans hear whenever their screen shows or hides. */
function render() {
    const content = SCREENS[screen]();
    document.getElementById("view").replaceChildren(
        screen === "home" ? "" : h("div", {class: "row noprint"}, button("← Назад", back)),
        h("p", {class: "notice"}, notice), h("section", null, content));
    if (atHome !== (screen === "home")) OPPA.home(atHome = screen === "home");
    if (inPlans !== (screen === "plans")) OPPA.plans(inPlans = screen === "plans");
}

function paint(index) {
    palette = index;
    const p = PALETTES[index], style = document.documentElement.style;
    ["--bg", "--surface", "--text", "--accent"].forEach((name, i) => style.setProperty(name, p[i + 2]));
    OPPA.theme(index);
}

function importProgress() {
    say("Чтение файла…");
}

function importProblem(message) {
    say(message);
}

function receiveProject(base64) {
    let p;
    try {
        p = Object.assign({id: newId()}, checkImport(base64));
    } catch (e) {
        return importProblem(e.message);
    }
    projects.push(p);
    if (!save()) return render();
    openProject(p.id, "Проект «" + p.name + "» импортирован.");
}

/** Reads the pending draft: "" is none, null a damaged file, which is cleared. */
function resumeScan() {
    const text = OPPA.readScanDraft();
    if (text == null) {
        OPPA.clearScanDraft("damaged");
        draft = null;
        return say("Черновик замера повреждён и удалён.");
    }
    if (!text) return render();
    draft = JSON.parse(text);
    const p = projects.find(x => x.id === draft.project);
    form = draft.fields ? JSON.parse(draft.fields) : p ? {name: p.name, height: String(p.height)} : {};
    stack = ["home"];
    screen = "draft";
    notice = "";
    render();
}

function setAccount(level, prices, status, revision, adsAllowed) {
    account = {level, prices, status, revision, adsAllowed};
    if (screen === "plans" || screen === "project") render();
}

/** The back key: one screen back and true, or false on the home screen. */
function backScreen() {
    if (screen === "home") return false;
    back();
    return true;
}

load();
const saved = OPPA.readAppearance();
paint(Math.max(0, PALETTES.findIndex(p => p[0] === saved)));
resumeScan();
