// Stand-in for the verification API that the desktop program talks to (base path /v1).
// A small working replacement, not the real service: state lives in memory, the catalogue comes
// from api-data.json beside this file, and the SMS it would send is printed on this console.
// Start: node stubs/api-server.js [port]   (or API_PORT=...; default 8090, localhost only)
'use strict';

const http = require('http');
const crypto = require('crypto');
const zlib = require('zlib');
const path = require('path');
const fs = require('fs');

const port = Number(process.argv[2] || process.env.API_PORT || 8090);
const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'api-data.json'), 'utf8'));

const PHONE = /^\+7\d{10}$/;
const EMAIL = /^[^\s@]+@[^\s@]+\.[^\s@]+$/;
const BIN = /^\d{12}$/;
const CHECK_TYPES = ['excise_code', 'bf_excise_code', 'serial_number', 'bf_serial_number'];
const STORE_FIELDS = ['buisness_store_name', 'buisness_bin', 'buisness_full_legal_name', 'license_number',
  'buisness_store_address', 'payer_name', 'payer_bin', 'payer_address', 'payer_postal_address', 'payer_email'];

const smsCodes = new Map(); // phone -> {code, sentAt, used}
const users = new Map();    // phone -> user
const tokens = new Map();   // token -> phone
const items = new Map();    // code -> item
let nextItemId = 1;
let nextCheckId = 1;

const byId = (list, id) => list.find((e) => id !== undefined && id !== null && String(e.id) === String(id));
const utcNow = () => new Date().toISOString().replace('T', ' ').slice(0, 19);
const filled = (v) => v !== undefined && v !== null && String(v).trim() !== '';

function send(res, status, body) {
  res.writeHead(status, {'Content-Type': 'application/json'});
  res.end(JSON.stringify(body === undefined ? {} : body));
}

function newUser(phone) {
  const store = {buisness_dgd_id: null, buisness_ugd_id: null, buisness_store_type_id: null};
  STORE_FIELDS.forEach((f) => { store[f] = null; });
  return {phone_number: phone, name: null, email: null, work_phone_number: null, app_language: null,
    device_code: null, store, checks: [], reports: [], feedback: []};
}

function storeView(store) {
  const view = {
    dgd: byId(data.dgds, store.buisness_dgd_id) || null,
    ugd: byId(data.ugds, store.buisness_ugd_id) || null,
    type: byId(data.store_types, store.buisness_store_type_id) || null,
  };
  STORE_FIELDS.forEach((f) => { view[f] = store[f]; });
  return view;
}

function storeErrors(store) {
  const errors = {};
  const add = (key, message) => { errors[key] = [message]; };
  if (!byId(data.dgds, store.buisness_dgd_id)) add('buisness_dgd_id', 'Unknown DGD.');
  const ugd = byId(data.ugds, store.buisness_ugd_id);
  if (!ugd || String(ugd.dgd_id) !== String(store.buisness_dgd_id)) add('buisness_ugd_id', 'Unknown UGD for this DGD.');
  if (!byId(data.store_types, store.buisness_store_type_id)) add('store_type_id', 'Unknown store type.');
  STORE_FIELDS.forEach((f) => { if (!filled(store[f])) add(f, 'The field is required.'); });
  ['buisness_bin', 'payer_bin'].forEach((f) => {
    if (filled(store[f]) && !BIN.test(store[f])) add(f, 'A BIN is twelve digits.');
  });
  if (filled(store.payer_email) && !EMAIL.test(store.payer_email)) add('payer_email', 'Not an email.');
  return errors;
}

function isImage(base64) {
  if (typeof base64 !== 'string' || !/^[A-Za-z0-9+/]+=*$/.test(base64)) return false;
  const b = Buffer.from(base64, 'base64');
  return (b[0] === 0x89 && b.toString('latin1', 1, 4) === 'PNG') ||
    (b[0] === 0xff && b[1] === 0xd8 && b[2] === 0xff) ||
    b.toString('latin1', 0, 4) === 'GIF8';
}

function checkView(check) {
  const item = items.get(check.code);
  return {id: check.id, created_at: check.created_at,
    item: {id: item.id, status: item.status, product_code: item.product_code, product: item.product}};
}

function auth(body, res) {
  const phone = body.phone_number;
  if (typeof phone !== 'string' || !PHONE.test(phone)) {
    return send(res, 422, {phone_number: ['The phone number is +7 and ten digits.']});
  }
  const sent = smsCodes.get(phone);
  if (body.auth_code === undefined) {
    if (sent && !sent.used && Date.now() - sent.sentAt < 60000) {
      return send(res, 400, {message: 'A code was sent less than a minute ago.'});
    }
    const code = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
    smsCodes.set(phone, {code, sentAt: Date.now(), used: false});
    console.log(`SMS to ${phone}: your code is ${code}`);
    return send(res, 200, {message: 'The code has been sent.'});
  }
  if (!sent || sent.used || String(body.auth_code) !== sent.code) {
    return send(res, 422, {auth_code: ['The code is wrong.']});
  }
  sent.used = true;
  if (!users.has(phone)) users.set(phone, newUser(phone));
  const user = users.get(phone);
  const token = crypto.randomBytes(24).toString('hex');
  tokens.set(token, phone);
  return send(res, 200, {api_token: token, has_device: user.device_code !== null, device_code: user.device_code});
}

function handle(req, res, body, user) {
  const url = new URL(req.url, `http://${req.headers.host}`);
  const route = `${req.method} ${url.pathname}`;
  switch (route) {
    case 'GET /v1/user':
      return send(res, 200, {phone_number: user.phone_number, name: user.name, email: user.email,
        work_phone_number: user.work_phone_number, app_language: user.app_language});
    case 'PUT /v1/user': {
      const errors = {};
      if (filled(body.email) && !EMAIL.test(body.email)) errors.email = ['Not an email.'];
      if (filled(body.work_phone_number) && !/^\+\d+$/.test(body.work_phone_number)) {
        errors.work_phone_number = ['A phone is + and digits.'];
      }
      if (Object.keys(errors).length) return send(res, 422, errors);
      ['name', 'email', 'work_phone_number', 'app_language'].forEach((f) => {
        if (body[f] !== undefined) user[f] = body[f];
      });
      return send(res, 200, {message: 'Saved.'});
    }
    case 'POST /v1/user/certificate':
      if (typeof body.email !== 'string' || !EMAIL.test(body.email)) return send(res, 422, {email: ['Not an email.']});
      console.log(`Certificate of ${user.phone_number} sent to ${body.email}`);
      return send(res, 200, {message: 'Sent.'});
    case 'GET /v1/dgds':
      return send(res, 200, data.dgds);
    case 'GET /v1/ugds':
      return send(res, 200, url.searchParams.has('dgd_id')
        ? data.ugds.filter((u) => String(u.dgd_id) === url.searchParams.get('dgd_id')) : data.ugds);
    case 'GET /v1/store-types':
      return send(res, 200, data.store_types);
    case 'GET /v1/store':
      return send(res, 200, storeView(user.store));
    case 'POST /v1/store': {
      const merged = Object.assign({}, user.store);
      Object.keys(merged).forEach((f) => { if (body[f] !== undefined) merged[f] = body[f]; });
      const errors = storeErrors(merged);
      if (Object.keys(errors).length) return send(res, 422, errors);
      user.store = merged;
      return send(res, 200, storeView(merged));
    }
    case 'POST /v1/devices': {
      const code = body.device_code;
      if (!data.scanners.includes(code)) return send(res, 404, {device_code: ['No such scanner.']});
      const owner = [...users.values()].find((u) => u.device_code === code);
      if (owner && owner !== user) return send(res, 422, {device_code: ['The scanner is bound to another user.']});
      user.device_code = code;
      return send(res, 200, {device_code: code});
    }
    case 'POST /v1/checks/subless': {
      const key = String(req.headers['api-key'] || '');
      if (user.device_code === null || !key.endsWith(zlib.crc32(user.device_code).toString(16))) {
        return send(res, 400, {message: 'Wrong api key.'});
      }
      if (!CHECK_TYPES.includes(body.type)) return send(res, 422, {type: ['Unknown type.']});
      if (!filled(body.code)) return send(res, 422, {code: ['The code is required.']});
      if (!items.has(body.code)) {
        const known = data.catalogue.find((c) => c.code === body.code && c.type === body.type);
        items.set(body.code, known
          ? {id: nextItemId++, status: 'valid', product_code: known.product_code, product: known.product}
          : {id: nextItemId++, status: 'fake', product_code: body.code, product: null});
      }
      const check = {id: nextCheckId++, code: body.code, created_at: utcNow()};
      user.checks.unshift(check);
      return send(res, 200, checkView(check));
    }
    case 'GET /v1/checks': {
      const page = Math.max(1, parseInt(url.searchParams.get('page') || '1', 10) || 1);
      const last = Math.max(1, Math.ceil(user.checks.length / 10));
      const link = (n) => (n >= 1 && n <= last ? `http://${req.headers.host}/v1/checks?page=${n}` : null);
      return send(res, 200, {data: user.checks.slice((page - 1) * 10, page * 10).map(checkView),
        prev_page_url: link(page - 1), next_page_url: link(page + 1)});
    }
    case 'GET /v1/checks/stats': {
      const month = utcNow().slice(0, 7);
      return send(res, 200, {month_number: Number(month.slice(5)),
        for_month: user.checks.filter((c) => c.created_at.startsWith(month)).length, total: user.checks.length});
    }
    case 'POST /v1/reports': {
      const checked = user.checks.some((c) => items.get(c.code).id === Number(body.item_id));
      if (!checked) return send(res, 422, {item_id: ['This item was never checked by you.']});
      const errors = {};
      ['label_photo', 'sticker_photo'].forEach((f) => {
        if (body[f] !== undefined && !isImage(body[f])) errors[f] = ['A photo is a PNG, JPEG or GIF image.'];
      });
      if (Object.keys(errors).length) return send(res, 422, errors);
      user.reports.push(body);
      console.log(`Report of ${user.phone_number} on item ${body.item_id}: ${body.causer}`);
      return send(res, 200, {message: 'Kept.'});
    }
    case 'POST /v1/feedback': {
      const errors = {};
      if (typeof body.phone_number !== 'string' || !PHONE.test(body.phone_number)) {
        errors.phone_number = ['The phone number is +7 and ten digits.'];
      }
      if (typeof body.email !== 'string' || !EMAIL.test(body.email)) errors.email = ['Not an email.'];
      if (Object.keys(errors).length) return send(res, 422, errors);
      user.feedback.push(body);
      console.log(`Feedback from ${body.name} <${body.email}>: ${body.message}`);
      return send(res, 200, {message: 'Kept.'});
    }
    default:
      return send(res, 404, {message: 'Not found.'});
  }
}

http.createServer((req, res) => {
  let raw = '';
  req.setEncoding('utf8');
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    let body = {};
    try {
      body = raw ? JSON.parse(raw) : {};
    } catch (e) {
      return send(res, 400, {message: 'The body is not JSON.'});
    }
    if (req.method === 'POST' && req.url === '/v1/auth') return auth(body, res);
    const header = String(req.headers.authorization || '');
    const phone = tokens.get(header.startsWith('Bearer ') ? header.slice(7) : '');
    if (!phone) return send(res, 401, {message: 'Unauthenticated.'});
    return handle(req, res, body, users.get(phone));
  });
}).listen(port, '127.0.0.1', () => console.log(`API stand-in listening on http://localhost:${port}/v1`));
