CREATE TABLE IF NOT EXISTS xamcsvsetting (
    id INT PRIMARY KEY,
    filename VARCHAR(255),
    address VARCHAR(4000),
    ordertag VARCHAR(255)
);
