// A stand-in for the app's own server, not the real one: it speaks the same socket.io messages
// the app sends (login, update_profile, find_nearbyuser, back, all_user) so the app can be run
// and tested on this machine. Users live in memory only. Kept small, in plain style.
//
// Start: node server.js [--exit-with-stdin]   (port from env PORT, default 3000)

const fs = require('fs');
const http = require('http');
const os = require('os');
const path = require('path');
const { Server } = require('socket.io');

const port = Number(process.env.PORT) || 3000;
const uploadDir = fs.mkdtempSync(path.join(os.tmpdir(), 'nearby-uploads-'));
const pageSize = 20;

const users = [];         // in order of creation
const online = new Map(); // user_id -> id of the socket that last sent find_nearbyuser for it
let uploadCount = 0;

function findUser(id) {
  return users.find((u) => u.user_id === String(id));
}

function profileReply(type, u) {
  return {
    type: type,
    value: {
      user_id: u.user_id, user_nickname: u.user_nickname, user_mobile: u.user_mobile,
      user_gender: u.user_gender, user_visible: u.user_visible, user_profile: u.user_profile,
    },
  };
}

// The record form used in the onlineUser and allUser lists.
function record(u) {
  return {
    name: u.user_nickname, mobile_no: u.user_mobile, user_profile: u.user_profile,
    short_message: u.short_message, user_gender: u.user_gender,
    latitude: u.latitude, longitude: u.longitude, user_id: u.user_id,
  };
}

function str(v) {
  return v === undefined || v === null ? '' : String(v);
}

const handlers = {
  login(socket, v) {
    let u = users.find((x) => x.user_mobile === str(v.mobileno));
    if (!u) {
      u = { user_id: String(users.length + 1), user_mobile: str(v.mobileno), user_visible: '1',
        user_profile: '', short_message: '', latitude: '', longitude: '' };
      users.push(u);
    }
    u.user_nickname = str(v.nickname);
    u.user_gender = str(v.gender);
    socket.send(profileReply('login', u));
  },

  update_profile(socket, v) {
    const u = findUser(v.user_id);
    if (!u) return;
    if (v.nickname !== undefined) u.user_nickname = str(v.nickname);
    if (v.gender !== undefined) u.user_gender = str(v.gender);
    if (v.mobileno !== undefined) u.user_mobile = str(v.mobileno);
    if (v.visible !== undefined) u.user_visible = str(v.visible);
    if (v.profileimage === '-1') {
      u.user_profile = '';
    } else if (v.profileimage) {
      uploadCount += 1;
      const name = 'u' + u.user_id + '-' + Date.now() + '-' + uploadCount + '.jpg';
      fs.writeFileSync(path.join(uploadDir, name), Buffer.from(str(v.profileimage), 'base64'));
      u.user_profile = 'http://' + socket.handshake.headers.host + '/uploads/' + name;
    }
    socket.send(profileReply('update_profile', u));
  },

  find_nearbyuser(socket, v) {
    const u = v.user_id !== undefined ? findUser(v.user_id) : null;
    if (u) {
      online.set(u.user_id, socket.id);
      u.latitude = str(v.latitude);
      u.longitude = str(v.longitude);
      u.short_message = str(v.short_message);
    }
    const others = users.filter((x) => online.has(x.user_id) && x.user_visible === '1'
      && online.get(x.user_id) !== socket.id && x !== u);
    socket.send({ type: 'find_nearbyuser', onlineUser: others.map(record) });
  },

  back(socket, v) {
    online.delete(str(v.user_id));
  },

  all_user(socket, v) {
    const prefix = str(v.country) === '' ? '' : '+' + str(v.country).replace(/^\+/, '');
    const page = parseInt(v.page, 10) || 0;
    const list = users.filter((x) => x.user_visible === '1' && x.user_id !== str(v.user_id)
      && x.user_mobile.startsWith(prefix));
    const slice = list.slice(page * pageSize, (page + 1) * pageSize);
    socket.send({ type: 'all_user', allUser: slice.map(record) });
  },
};

// Plain HTTP: serves the uploaded pictures; socket.io takes the /socket.io/ paths itself.
const server = http.createServer((req, res) => {
  const m = /^\/uploads\/([\w-]+\.jpg)$/.exec(req.url.split('?')[0]);
  const file = m && path.join(uploadDir, m[1]);
  if (req.method === 'GET' && file && fs.existsSync(file)) {
    res.writeHead(200, { 'Content-Type': 'image/jpeg' });
    res.end(fs.readFileSync(file));
  } else {
    res.writeHead(404, { 'Content-Type': 'text/plain' });
    res.end('not found\n');
  }
});

const io = new Server(server, { maxHttpBufferSize: 50e6 });

io.on('connection', (socket) => {
  socket.on('message', (text) => {
    let msg;
    try {
      msg = typeof text === 'string' ? JSON.parse(text) : text;
    } catch (e) {
      return;
    }
    if (!msg || !Object.prototype.hasOwnProperty.call(handlers, msg.type)) return;
    handlers[msg.type](socket, msg.value && typeof msg.value === 'object' ? msg.value : {});
  });
  socket.on('disconnect', () => {
    for (const [id, sid] of online) {
      if (sid === socket.id) online.delete(id);
    }
  });
});

server.listen(port, () => {
  console.log('server stand-in listening on ' + server.address().port);
});

if (process.argv.includes('--exit-with-stdin')) {
  process.stdin.on('end', () => process.exit(0));
  process.stdin.on('close', () => process.exit(0));
  process.stdin.resume();
}
